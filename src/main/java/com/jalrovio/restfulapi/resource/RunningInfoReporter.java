/*
 * Collects log lines and JSON reports from HTTP clients and forwards them to the trailer from a
 * single background thread. Clients bracket their use with initialize and finalize, which keep a
 * shared count of open sessions. The first initialize sets up the trailer, a bounded queue and the
 * report thread. The last finalize queues an end marker, waits for the thread to drain the queue
 * and stop, then closes the trailer. The async endpoints only validate the request, wrap it as an
 * entity and queue it, refusing with 406 while no session is open.
 */
package com.jalrovio.restfulapi.resource;

import com.dravetor.nodesdk.trailer.Trailer;
import com.dravetor.nodesdk.trailer.impl.TrailerImpl;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

import java.util.concurrent.LinkedBlockingQueue;

import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.Response.Status;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.codehaus.jettison.json.JSONException;
import org.codehaus.jettison.json.JSONObject;

@Path("/RunningInfoReporter")
public class RunningInfoReporter {    
    private static final Log LOG = LogFactory.getLog(RunningInfoReporter.class);
    
    @PUT
    @Path("/asyncLogging")
    @Consumes(MediaType.APPLICATION_JSON)
    public Response asyncLogging(JSONObject json) {
        String severity, msg, errcode;
        
        synchronized (clientNumMutex) {
            // Refuses while no session is open, since msgQueue is created only by the first
            // initialize.
            if (clientNum <= 0) {
                return Response.status(Status.NOT_ACCEPTABLE).build();
            }
        
            severity = null;
            msg = null;
            errcode = null;
        }
        
        // severity, msg and errcode must all be present; a missing field makes getString throw,
        // and the request gets 400.
        try {
            severity = json.getString("severity");
            msg = json.getString("msg");
            errcode = json.getString("errcode");
        } catch (JSONException e) {
            e.printStackTrace();
            return Response.status(Status.BAD_REQUEST).build();
        }
        // offer does not block. When 1024 entities are already waiting, this one is not queued,
        // and the response is still 200.
        msgQueue.offer(new LogEntity(severity, msg, errcode));
        
        return Response.ok().build();
    }
    
    @PUT
    @Path("/asyncAccumulator")
    @Consumes(MediaType.APPLICATION_JSON)
    public Response asyncAccumulator(JSONObject json) {
        synchronized (clientNumMutex) {
            if (clientNum <= 0) {
                return Response.status(Status.NOT_ACCEPTABLE).build();
            }
        }
        // The Jettison object is turned into text and reparsed with Gson, because the entities
        // carry Gson JsonElement values.
        msgQueue.offer(new AccumulatorEntity(
                new JsonParser().parse(json.toString())));
        return Response.ok().build();
    }
    
    @PUT
    @Path("/asyncAccSnapshot")
    @Consumes(MediaType.APPLICATION_JSON)
    public Response asyncAccSnapshot(JSONObject json) {
        synchronized (clientNumMutex) {
            if (clientNum <= 0) {
                return Response.status(Status.NOT_ACCEPTABLE).build();
            }
        }
        msgQueue.offer(new AccSnapshotEntity(
                new JsonParser().parse(json.toString())));
        return Response.ok().build();
    }
    
    @PUT
    @Path("/asyncJsonPut")
    @Consumes(MediaType.APPLICATION_JSON)
    public Response asyncJsonPut(@QueryParam("key") String key, JSONObject json) {
        synchronized (clientNumMutex) {
            if (clientNum <= 0) {
                return Response.status(Status.NOT_ACCEPTABLE).build();
            }
        }
        // Caller-supplied keys must be non-null and non-empty, unlike the accumulator endpoints,
        // whose keys are fixed.
        if (key == null || key.equals("") || json == null) {
            return Response.status(Status.NOT_ACCEPTABLE).build();
        }
        msgQueue.offer(new JsonEntity(SYNC_MODE.REPLACE,
                key, new JsonParser().parse(json.toString())));
        return Response.ok().build();
    }
    
    @PUT
    @Path("/asyncJsonAppend")
    @Consumes(MediaType.APPLICATION_JSON)
    public Response asyncJsonAppend(@QueryParam("key") String key, JSONObject json) {
        synchronized (clientNumMutex) {
            if (clientNum <= 0) {
                return Response.status(Status.NOT_ACCEPTABLE).build();
            }
        }
        if (key == null || key.equals("") || json == null) {
            return Response.status(Status.NOT_ACCEPTABLE).build();
        }
        // APPEND mode makes the report thread use the trailer's sequential append instead of
        // replacing the landmark at key.
        msgQueue.offer(new JsonEntity(SYNC_MODE.APPEND,
                key, new JsonParser().parse(json.toString())));
        return Response.ok().build();
    }
    
    @GET
    @Path("/initialize")
    public Response initialize_() {
        // Locks are taken lifecycleMutex first, then clientNumMutex. The async endpoints take only
        // the inner lock, which finalize releases before its join, so they are not held up by a
        // slow shutdown.
        synchronized (lifecycleMutex) {
            synchronized (clientNumMutex) {
                if (clientNum == 0) {
                    // If the variable is unset, init receives null.
                    String report_uri = System.getenv("RUNNING_INFO_REPORTER_ROOT_URI");
                
                    trailer.init(report_uri, true);
                    try {
                        // A new queue is created for each first session, so nothing from a
                        // finished session is left waiting.
                        msgQueue = new LinkedBlockingQueue<IReportEntity>(1024);
                        reportThread = new ReportThread(this);
                        reportThread.start();
                    } catch (Exception e) {
                        e.printStackTrace();
                        return Response.serverError().build();
                    }
                }
                // Not reached when thread setup throws, so the count stays 0 and the next
                // initialize retries the setup.
                ++clientNum;
            }
        
            return Response.ok().build();
        }
    }
    
    @GET
    @Path("/finalize")
    public Response finalize_() {
        synchronized (lifecycleMutex) {
            synchronized (clientNumMutex) {
                if (clientNum <= 0) {
                    return Response.status(Status.NOT_ACCEPTABLE).build();
                }
                // Each finalize balances one initialize; only the call that brings the count to 0
                // goes on to shut down.
                --clientNum;
                if (clientNum > 0) {
                    return Response.ok().build();
                }
                assert(clientNum == 0);
            }
        
            // clientNumMutex is released before this point because the report thread calls
            // getClientNum for every entity. Holding the lock during join would block that thread
            // and leave join waiting forever.
            msgQueue.offer(new EosEntity());
            try {
                if (reportThread != null) {
                    reportThread.join();
                    reportThread = null;
                }
            } catch (InterruptedException e) {
                e.printStackTrace();
                return Response.serverError().build();
            } finally {
                // Runs even when the join is interrupted, so the trailer is closed on both paths.
                trailer.close();
            }
            System.err.println("TimelineServer Reporter finalized");
            return Response.ok().build();
        }
    }
    
    /**
     * Blocks until an entity is queued; the report thread calls this for each element it
     * processes.
     */
    public IReportEntity take() throws InterruptedException {
        return msgQueue.take();
    }
    
    public int getClientNum() {
        synchronized (clientNumMutex) {
            return clientNum;
        }
    }
    
    private static LinkedBlockingQueue<IReportEntity> msgQueue = null;
    /**
     * Number of initialize calls not yet matched by a finalize.
     */
    private static int clientNum = 0;
    /**
     * Zero-length arrays used only as lock objects.
     */
    private static byte[] clientNumMutex = new byte[]{};
    // Held through initialize and finalize, so a new session cannot start while the last one ends.
    private static byte[] lifecycleMutex = new byte[]{};
    private static Thread reportThread = null;
    /**
     * One shared trailer, initialized at each first session and closed at each last finalize.
     */
    private static final Trailer trailer = new TrailerImpl();
    
    private class ReportThread extends Thread {
        public ReportThread(RunningInfoReporter tr) {
            this.tr = tr;
        }
        
        public void run() {
            IReportEntity elem = null;
            // An interrupt is printed and ignored, so seeing the end marker while no session is
            // open is the only way out of this loop.
            while (true) {
                try{
                    elem = tr.take();
                } catch (InterruptedException e) {
                    e.printStackTrace();
                    continue;
                }
                
                // lifecycleMutex is held across finalize, so no new session can raise the count
                // between queuing the end marker and the thread stopping.
                int curClientNum = tr.getClientNum();
                if (curClientNum == 0 && (elem instanceof EosEntity)) {
                    break;
                }

                if (elem instanceof LogEntity) {
                    LogEntity logElem = (LogEntity) elem;
                    // Each log entry is also appended to MiniKV key logger as one line, in the
                    // LogEntity.toString format.
                    MiniKV.innerAppend("logger", logElem.toString() + "\n");
                    String severity = logElem.getSeverity();
                    // INFO and WARNING both go to trailer.info. FATAL and ERROR go to
                    // trailer.error, with the error code only when it is non-empty. Any other
                    // severity is only logged locally.
                    if (severity.equals("INFO")) {
                        trailer.info(logElem.getMsg());
                    } else if (severity.equals("WARNING")) {
                        trailer.info(logElem.getMsg());
                    } else if (severity.equals("FATAL") || severity.equals("ERROR")) {
                        if (logElem.getErrCode().equals("")) {
                            trailer.error(logElem.getMsg());
                        } else {
                            trailer.error(logElem.getErrCode(), logElem.getMsg());
                        }
                    } else {
                        LOG.warn("invalid severity: " + logElem.getSeverity() + 
                                ", msg: " + logElem.getMsg());
                    }
                } else if (elem instanceof ObjectEntity) {
                    ObjectEntity objElem = (ObjectEntity) elem;
                    // REPLACE entities overwrite the landmark at their key. Accumulator values are
                    // also stored whole in MiniKV key accumulator, replacing the previous value.
                    if (objElem.getMode() == SYNC_MODE.REPLACE) {
                        trailer.putLandmarkByKey(objElem.getKey(), objElem.getValue());
                        if (objElem instanceof AccumulatorEntity) {
                            MiniKV.innerPut("accumulator", objElem.valueToString());
                        }
                    }  else if (objElem.getMode() == SYNC_MODE.APPEND) {
                        trailer.appendSequentialLandmarkByKey(objElem.getKey(), objElem.getValue());
                        if (objElem instanceof AccSnapshotEntity) {
                            // Each snapshot is appended with a trailing comma. After snapshots
                            // {"a":1} and {"a":2}, the accsnapshot value reads {"a":1},{"a":2},
                            // which is a comma-separated list ending in a comma.
                            MiniKV.innerAppend("accsnapshot", objElem.valueToString() + ",");
                        }
                    } else {
                        LOG.warn("Unsupported ObjectEntity mode: " + objElem.getMode() + ", key:" + objElem.getKey());
                    }
                } else {
                    LOG.warn("Unknown entity type of element " + elem.toString());
                }
            }
        }
        
        private RunningInfoReporter tr = null;
    }
    
    /**
     * Common type of everything placed on msgQueue.
     */
    private interface IReportEntity {
    }
    
    /**
     * End-of-stream marker queued by the last finalize; it carries no data.
     */
    private final class EosEntity implements IReportEntity {
        public EosEntity() {
        }
    }
        
    /**
     * Holds a log request's three fields as received.
     */
    private class LogEntity implements IReportEntity {
        public LogEntity(String severity, String msg, String errCode) {
            this.severity = severity;
            this.msg = msg;
            this.errCode = errCode;
        }
        
        public String getSeverity() {
            return severity;
        }
        
        public String getMsg() {
            return msg;
        }
        
        public String getErrCode() {
            return errCode;
        }
        
        /**
         * For example, severity ERROR, msg timeout and errCode E42 give ERROR:
         * timeout[ERRCODE:E42]. A null or empty errCode adds no suffix.
         */
        public String toString() {
            return severity + ": " + msg + 
                    (errCode == null || errCode.equals("") ? "" : "[ERRCODE:" + errCode + "]");
        }
        
        private String severity;
        private String msg;
        private String errCode;
    }
    
    /**
     * Selects the trailer call for an ObjectEntity: putLandmarkByKey for REPLACE,
     * appendSequentialLandmarkByKey for APPEND.
     */
    private static enum SYNC_MODE {
        REPLACE, APPEND
    }
    
    /**
     * A value with a target key and mode. The report thread dispatches on the mode; the subclass
     * matters only for the extra MiniKV mirroring.
     */
    private class ObjectEntity implements IReportEntity {
        public ObjectEntity (SYNC_MODE mode, String key, Object value) {
            this.mode = mode;
            this.key = key;
            this.value = value;
        }
        
        public SYNC_MODE getMode() {
            return mode;
        }
        
        public String getKey() {
            return key;
        }
        
        public Object getValue() {
            return value;
        }
        
        /**
         * For the Gson JsonElement values queued here, toString gives compact JSON text.
         */
        public String valueToString() {
            return value.toString();
        }
        
        protected SYNC_MODE mode;
        protected String key;
        protected Object value;
    }
    
    private class JsonEntity extends ObjectEntity {
        public JsonEntity(SYNC_MODE mode, String key, JsonElement value) {
            super(mode, key, value);
        }
    }
    
    /**
     * Fixed key accumulator in REPLACE mode, so each report replaces the previous one.
     */
    private class AccumulatorEntity extends JsonEntity {
        public AccumulatorEntity(JsonElement value) {
            super(SYNC_MODE.REPLACE, "accumulator", value);
        }
        
        public String valueToString() {
            return this.getValue().toString();
        }
    }
    
    /**
     * Fixed trailer key AccumulatorSnapshots in APPEND mode; the MiniKV mirror uses the different
     * key accsnapshot.
     */
    private class AccSnapshotEntity extends JsonEntity {
        public AccSnapshotEntity(JsonElement value) {
            super(SYNC_MODE.APPEND, "AccumulatorSnapshots", value);
        }
        
        public String valueToString() {
            return this.getValue().toString();
        }
    }
}
