/*
 * Hands out small integer ids per namespace: the key query parameter selects a table from names to
 * ids. A name gets the next id the first time it is requested and the same id afterwards. lookup
 * returns one namespace's whole table as JSON, and reset drops a namespace so its ids start again
 * from 0. All three methods lock the shared static map, so checking for an id and assigning it
 * happen as one step.
 */
package com.jalrovio.restfulapi.resource;

import java.util.Hashtable;
import java.util.Map;

import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.MediaType;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.codehaus.jettison.json.JSONException;
import org.codehaus.jettison.json.JSONObject;

@Path("/AutoIncrement")
public class AutoIncrement {
    private static final Log LOG = LogFactory.getLog(AutoIncrement.class);
    /**
     * Static, so ids persist across requests for as long as the class is loaded; the outer key is
     * the namespace and the inner key is the name.
     */
    private static Hashtable<String, Hashtable<String, Integer> > values = 
                new Hashtable<String, Hashtable<String, Integer> >();
    
    @GET
    @Path("/get")
    @Produces("text/plain")
    public String get(@QueryParam("key") String key, @QueryParam("name") String name) {
        Integer ret = null;
        // The whole check-and-assign runs under this lock. With only Hashtable's per-call locking,
        // two concurrent first requests for one name could each see it missing and receive
        // different ids.
        synchronized(values) {
            Hashtable<String, Integer> table = null;
            if (AutoIncrement.values.containsKey(key)) {
                table = AutoIncrement.values.get(key);
            } else {
                table = new Hashtable<String, Integer>();
            }
            if (table.containsKey(name)) {
                ret = table.get(name);
            } else {
                // The new id is the table size before insertion, so ids run 0, 1, 2 in first-seen
                // order. For example, names a, b, a under one key yield 0, 1, 0. Names are never
                // removed one by one, so ids stay unique within a key.
                ret = new Integer(table.size());
                table.put(name, ret);
            }
            // Stores a freshly created table; for an existing table this just puts the same object
            // back.
            AutoIncrement.values.put(key, table);
        }
        return ret.toString();
    }
    
    @GET
    @Path("/lookup")
    @Produces(MediaType.APPLICATION_JSON)
    public JSONObject lookup(@QueryParam("key") String key) {
        JSONObject json = null;
        synchronized(values) {
            try {
                // An unknown key leaves json null rather than returning an empty object.
                if (AutoIncrement.values.containsKey(key)) {
                    json = new JSONObject();
                    Hashtable<String, Integer> table = AutoIncrement.values.get(key);
                    json.put("key", key);
                    json.put("size", table.size());
                    JSONObject node = new JSONObject();
                    for (Map.Entry<String, Integer> entry : table.entrySet()) {
                        node.put(entry.getKey(), entry.getValue().intValue());
                    }
                    json.put("node", node);
                }
            } catch (JSONException e) {
                json = null;
            }
        }
        return json;
    }
    
    @DELETE
    @Path("/reset")
    public void reset(@QueryParam("key") String key) {
        synchronized(values) {
            AutoIncrement.values.remove(key);
        }
    }
}
