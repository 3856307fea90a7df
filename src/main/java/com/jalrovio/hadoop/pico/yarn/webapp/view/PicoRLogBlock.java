/*
 * Shows the important-log text from the application master's key-value service in a preformatted
 * block, starting at the log.start value taken from the request path.
 */
package com.jalrovio.hadoop.pico.yarn.webapp.view;

import com.google.inject.Inject;
import com.jalrovio.hadoop.pico.yarn.webapp.PicoParams;
import com.jalrovio.hadoop.yarn.launcher.ApplicationMaster;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;

import org.apache.hadoop.yarn.webapp.View;
import org.apache.hadoop.yarn.webapp.hamlet2.Hamlet;
import org.apache.hadoop.yarn.webapp.view.HtmlBlock;

public class PicoRLogBlock extends HtmlBlock {

    protected final ApplicationMaster appMaster;

    @Inject
    protected  PicoRLogBlock(final ApplicationMaster am, View.ViewContext ctx) {
        super(ctx);
        appMaster = am;
    }

    /**
     * The start value is URL-encoded so characters such as '&' or spaces stay inside the start
     * parameter instead of breaking the query; a value like -4096 passes through unchanged.
     */
    @Override
    protected void render(Block html) {

        // Important log output
        Hamlet.PRE pre = html.h2("Important Logs").
                pre();

        // Get the important logs
        pre.__(appMaster.sendToWebService("MiniKV/get/?key=logger&start=" + encodeQueryValue($(PicoParams.LOG_START)),
                "GET",
                new HashMap<String, String>(){{
                    put("Accept", "text/plain");
                    put("Connection", "close");
                }},
                null)).__();
    }

    /**
     * UTF-8 is always supported by the JVM, so the checked exception is rethrown unchecked rather
     * than declared.
     */
    private static String encodeQueryValue(String value) {
        try {
            return URLEncoder.encode(value, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }
}
