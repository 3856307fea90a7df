/*
 * Fetches the current accumulator JSON object from the application master's key-value service and
 * shows each key and value as a row of one "Accumulators" info table, or a placeholder row when
 * nothing is stored yet.
 */
package com.jalrovio.hadoop.pico.yarn.webapp.view;

import com.google.inject.Inject;
import com.jalrovio.hadoop.yarn.launcher.ApplicationMaster;

import java.util.HashMap;
import java.util.Iterator;

import org.apache.hadoop.yarn.webapp.View;
import org.apache.hadoop.yarn.webapp.view.HtmlBlock;
import org.apache.hadoop.yarn.webapp.view.InfoBlock;
import org.codehaus.jettison.json.JSONException;
import org.codehaus.jettison.json.JSONObject;

public class PicoAccumulatorBlock extends HtmlBlock {

    protected final ApplicationMaster appMaster;

    @Inject
    protected PicoAccumulatorBlock(final ApplicationMaster am, View.ViewContext ctx) {
        super(ctx);
        appMaster = am;
    }

    @Override
    protected void render(Block html) {

        String accumulator_str = appMaster.sendToWebService("MiniKV/get/?key=accumulator",
                "GET",
                new HashMap<String, String>(){{
                    put("Accept", "text/plain");
                    put("Connection", "close");
                }},
                null);

        // If the accumulator is still empty then we have no data
        if(accumulator_str == null || accumulator_str.isEmpty()) {
            info("Accumulators").__("Empty.", "Please wait a moment..");

        } else {
            try {

                JSONObject accumulator = new JSONObject(accumulator_str);

                // Now lets create the key value pairs
                Iterator<String> iter = accumulator.keys();
                // Values are shown with toString, so nested objects appear as JSON text.
                while(iter.hasNext()) {
                    String key = iter.next();
                    info("Accumulators").__(key, accumulator.get(key).toString());

                }
            } catch (JSONException e) {
                // Rows added before a parse error still render, since the table is emitted after
                // the try.
                e.printStackTrace();
            }
        }

        // Emitted once for both branches; the clear afterwards keeps these rows from carrying into
        // the next render.
        html.__(InfoBlock.class);
        info("Accumulators").clear();
    }
}
