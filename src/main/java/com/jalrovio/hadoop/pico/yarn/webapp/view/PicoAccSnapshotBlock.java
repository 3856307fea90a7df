/*
 * Fetches the stored accumulator snapshots from the application master's key-value web service,
 * turns the stored text into a JSON array, and renders one info table per snapshot, titled by its
 * timestamp.
 */
package com.jalrovio.hadoop.pico.yarn.webapp.view;

import com.google.inject.Inject;
import com.jalrovio.hadoop.yarn.launcher.ApplicationMaster;

import java.util.HashMap;
import java.util.Iterator;

import org.apache.hadoop.yarn.webapp.View;
import org.apache.hadoop.yarn.webapp.view.HtmlBlock;
import org.apache.hadoop.yarn.webapp.view.InfoBlock;
import org.codehaus.jettison.json.JSONArray;
import org.codehaus.jettison.json.JSONException;
import org.codehaus.jettison.json.JSONObject;

public class PicoAccSnapshotBlock extends HtmlBlock {

    protected final ApplicationMaster appMaster;

    @Inject
    protected PicoAccSnapshotBlock(final ApplicationMaster am, View.ViewContext ctx) {
        super(ctx);
        appMaster = am;
    }

    @Override
    protected void render(Block html) {

        String snapshot_str = appMaster.sendToWebService("MiniKV/get/?key=accsnapshot",
                "GET",
                new HashMap<String, String>(){{
                    put("Accept", "text/plain");
                    put("Connection", "close");
                }},
                null);

        // If the accumulator is still empty then we have no data
        if(snapshot_str == null || snapshot_str.isEmpty()) {
            // Shows a placeholder table, then clears it so a later render does not repeat the row.
            info("Accumulator Snapshots")
                    .__("Empty.", "Please wait a moment..");
            html.__(InfoBlock.class);
            info("Accumulator Snapshots").clear();

            return;

        } else {
            try {

                // Drops the final character and wraps the rest in brackets, e.g. {"a":1},{"b":2},
                // becomes [{"a":1},{"b":2}].
                snapshot_str = "[" +
                        snapshot_str.substring(0,snapshot_str.length()-1) + "]";

                JSONArray snapshot = new JSONArray(snapshot_str);

                for(int i=0; i<snapshot.length(); i++) {

                    JSONObject acc = snapshot.getJSONObject(i);

                    // Each element needs a timestamp and a PicoAccumulator object; a missing key
                    // throws JSONException, which leaves the loop and skips any later snapshots.
                    String title = "Accumulator Snapshot @ "+acc.get("timestamp").toString();
                    acc = acc.getJSONObject("PicoAccumulator");

                    // Now lets create the key value pairs
                    Iterator<String> iter = acc.keys();
                    while (iter.hasNext()) {
                        String key = iter.next();
                        info(title).__(key, acc.get(key).toString());

                    }

                    html.__(InfoBlock.class);
                    // Clearing after each render stops one snapshot's rows from showing under the
                    // next.
                    info(title).clear();
                }
            } catch (JSONException e) {
                // Tables already rendered stay on the page; the error only goes to standard error.
                e.printStackTrace();
            }
        }
    }
}
