/*
 * Names the path parameter that tells the log page where to start.
 */
package com.jalrovio.hadoop.pico.yarn.webapp;

public interface PicoParams {
    static final String LOG_START = "log.start";
}
