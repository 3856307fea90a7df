/*
 * Lets clients gather strings under a shared key. Each append adds one value to the key's list in
 * arrival order. gather waits until the list holds at least an expected count, then returns the
 * size, the key and all values as JSON. reset discards a key's list so the key can be gathered
 * again. All state is static and guarded by the map's own lock.
 */
package com.jalrovio.restfulapi.resource;

import java.util.ArrayList;
import java.util.Hashtable;

import javax.ws.rs.DELETE;
import javax.ws.rs.DefaultValue;
import javax.ws.rs.FormParam;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.MediaType;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.codehaus.jettison.json.JSONException;
import org.codehaus.jettison.json.JSONObject;

@Path("/StringAllGather")
public class StringAllGatherResource {
    private static final Log LOG = LogFactory.getLog(StringAllGatherResource.class);
    private static Hashtable<String, ArrayList<String> > values = 
            new Hashtable<String, ArrayList<String> >();
    
    @GET
    @Path("/gather")
    @Produces(MediaType.APPLICATION_JSON)
    public JSONObject get(@QueryParam("key") String key, 
                          @DefaultValue("-1") @QueryParam("expect") int expect) {
        JSONObject json = new JSONObject();
        
        boolean waiting = true;
        // Polls once a second and releases the lock between checks so appends can proceed. A key
        // that does not exist yet keeps the caller waiting.
        while (waiting) {
            synchronized (StringAllGatherResource.values) {
                if (values.containsKey(key)) {
                    ArrayList<String> result = values.get(key);
                    // A negative expect, the default -1, returns as soon as the key exists. For
                    // example, expect 3 waits until three values have been appended.
                    if (result.size() >= expect || expect < 0) {
                        waiting = false;
                        try {
                            json.put("size", result.size());
                            json.put("key", key);
                            json.put("values", result);
                        } catch (JSONException e) {
                            json = null;
                        }
                    }
                }
            }
            
            try {
                // The sleep also runs on the pass that found the result, so every call takes at
                // least one second.
                Thread.sleep(1000);
            } catch (InterruptedException e) {
                // On interrupt the flag is restored and the loop ends, returning the empty object
                // if nothing has been gathered yet.
                Thread.currentThread().interrupt();
                break;
            }
        }
        
        return json;
    }
    
    @POST
    @Path("/append")
    public void post(@FormParam("key") String key,  @FormParam("value") String value) {
        // Fetching or creating the list and adding to it happen under one lock, so concurrent
        // first appends to a new key are not lost.
        synchronized(StringAllGatherResource.values) {
            ArrayList<String> temp = null;
            if (!StringAllGatherResource.values.containsKey(key)) {
                temp = new ArrayList<String>();
            } else {
                temp = StringAllGatherResource.values.get(key);
            }
            temp.add(value);
            StringAllGatherResource.values.put(key, temp);
        }
    }
    
    @DELETE
    @Path("/reset")
    public void reset(@QueryParam("key") String key) {
        synchronized (StringAllGatherResource.values) {
            StringAllGatherResource.values.remove(key);
        }
    }

}
