/*
 * Binds the exception handler and routes each URL to a controller action; the log route carries
 * log.start as a path segment, so /rlog/-4096 passes "-4096" to the log block.
 */
package com.jalrovio.hadoop.pico.yarn.webapp;

import org.apache.hadoop.yarn.util.StringHelper;
import org.apache.hadoop.yarn.webapp.GenericExceptionHandler;
import org.apache.hadoop.yarn.webapp.WebApp;

public class PicoWebApp extends WebApp implements PicoParams {
    @Override
    public void setup() {
        bind(GenericExceptionHandler.class);
        route("/", PicoController.class);
        route(StringHelper.pajoin("/rlog", LOG_START), PicoController.class, "importantLogPage");
        route("/accumulator", PicoController.class, "accumulatorPage");
        route("/accsnapshot", PicoController.class, "accSnapshotPage");
    }
}
