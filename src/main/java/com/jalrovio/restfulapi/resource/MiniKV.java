/*
 * Keeps an in-memory map from string keys to string values, shared by all requests through static
 * state. Clients can read a value, optionally from an offset, dump the whole map as JSON, replace
 * or extend a value with a raw request body, or remove a key. put and append read the body through
 * a pooled 4096-byte buffer and decode it as UTF-8 only once the whole body is in. innerPut and
 * innerAppend are public static so other classes can write to the same map.
 */
package com.jalrovio.restfulapi.resource;

import com.jalrovio.restfulapi.util.ResourceAllocator;
import com.jalrovio.restfulapi.util.ResourcePool;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Hashtable;
import java.util.Map;

import javax.ws.rs.Consumes;
import javax.ws.rs.DELETE;
import javax.ws.rs.DefaultValue;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.codehaus.jettison.json.JSONException;
import org.codehaus.jettison.json.JSONObject;

@Path("/MiniKV")
public class MiniKV {
    private static Hashtable<String, String> kv = 
            new Hashtable<String, String>();
    private static final Log LOG = LogFactory.getLog(MiniKV.class);
    private static final int IO_BUFFER_SIZE = 4096;
    
    /**
     * Creates the IO_BUFFER_SIZE byte arrays that the pool hands out as read buffers.
     */
    private static class BufferAllocator implements ResourceAllocator<byte[]> {
        @Override
        public byte[] allocate() {
            return new byte[IO_BUFFER_SIZE];
        }
    }
    private static ResourcePool<byte[]> buffPool = new ResourcePool<byte[]>(
                    16, new BufferAllocator());
    
    @GET
    @Path("/get")
    @Produces("text/plain")
    public String get(@QueryParam("key") String key, 
            @DefaultValue("0") @QueryParam("start") int start) {
        String res = null;
        synchronized (MiniKV.kv) {
            res = MiniKV.kv.get(key);
        }
        // A missing key yields null as the result.
        if (res == null) {
            return null;
        } else if (start >= res.length()) {
            return "";
        } else {
            // A negative start counts back from the end. With value hello, start -2 becomes 3 and
            // returns lo. Start -7 becomes -2, which is not positive, so the whole value is
            // returned.
            if (start < 0) {
                start = res.length() + start;
            }
            if (start > 0) {
                return res.substring(start);
            } else {
                return res;
            }
        }
    }

    
    @GET
    @Path("/dump")
    @Produces(MediaType.APPLICATION_JSON)
    public Response dump() {
        JSONObject res = new JSONObject();
        // Iterating inside the lock keeps writers from changing the map partway through the loop.
        synchronized (MiniKV.kv) {
            try {
                for (Map.Entry<String, String> entry : MiniKV.kv.entrySet()) {
                    res.put(entry.getKey(), entry.getValue());
                }
            } catch (JSONException e) {
                e.printStackTrace();
                return Response.serverError().build();
            }
        }
        return Response.ok(res).build();
    }
    
    @POST
    @Path("/put")
    @Consumes(MediaType.APPLICATION_OCTET_STREAM)
    public Response put(InputStream in, @QueryParam("key") String key) {
        byte[] buffer = buffPool.acquire();
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        int len;
        try {
            // read returns -1 only at end of stream, so the loop copies every chunk, including
            // zero-length reads, until then.
            len = in.read(buffer);
            while (len >= 0) {
                bytes.write(buffer, 0, len);
                len = in.read(buffer);
            }
        } catch (IOException e) {
            e.printStackTrace();
            // The buffer goes back to the pool on the error path too, so every acquire here is
            // paired with a release.
            buffPool.release(buffer);
            return Response.serverError().build();
        }
        
        // Decoding the complete byte array, rather than each chunk, keeps a multi-byte UTF-8
        // character that was split across two reads intact.
        String res = new String(bytes.toByteArray(), StandardCharsets.UTF_8);
        innerPut(key, res);
        buffPool.release(buffer);
        return Response.ok().build();
    }
    
    /**
     * Replaces any value already stored for key.
     */
    public static void innerPut(String key, String value) {
        synchronized (MiniKV.kv) {
            MiniKV.kv.put(key, value);
        }
    }
    
    @POST
    @Path("/append")
    @Consumes(MediaType.APPLICATION_OCTET_STREAM)
    public Response append(InputStream in, @QueryParam("key") String key) {
        // Reads the body exactly as put does; only the final store differs.
        byte[] buffer = buffPool.acquire();
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        int len;
        try {
            len = in.read(buffer);
            while (len >= 0) {
                bytes.write(buffer, 0, len);
                len = in.read(buffer);
            }
        } catch (IOException e) {
            e.printStackTrace();
            buffPool.release(buffer);
            return Response.serverError().build();
        }
        
        String res = new String(bytes.toByteArray(), StandardCharsets.UTF_8);
        innerAppend(key, res);
        buffPool.release(buffer);
        return Response.ok().build();
    }
    
    public static void innerAppend(String key, String value) {
        synchronized (MiniKV.kv) {
            // Concatenates onto the stored value, or starts a new value when the key is absent.
            if (MiniKV.kv.containsKey(key)) {
                MiniKV.kv.put(key, MiniKV.kv.get(key) + value);
            } else {
                MiniKV.kv.put(key, value);
            }
        }
    }
    
    @DELETE
    @Path("/remove")
    public void remove(@QueryParam("key") String key) {
        synchronized (MiniKV.kv) {
            if (MiniKV.kv.containsKey(key)) {
                MiniKV.kv.remove(key);
            }
        }
    }
}
