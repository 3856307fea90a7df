/*
 * Declares the operations of a run recorder: opening it against a path with a new-run flag,
 * closing it, logging info and error messages with optional arguments, storing landmark values by
 * key, and reading back the accumulator, landmark, report and traces.
 */
package com.dravetor.nodesdk.trailer;

import com.dravetor.nodesdk.trailer.contract.Landmark;
import com.dravetor.nodesdk.trailer.contract.LandmarkReport;
import com.dravetor.nodesdk.trailer.contract.TraceItem;

import java.io.IOException;
import java.util.List;
import java.util.Map;

public interface Trailer {

    /**
     * Uses java.text.SimpleDateFormat letters: weekday name, month name, day, 24-hour time,
     * four-digit year, then zone offset.
     */
    public static final String DATE_FORMAT = "EEE MMM dd HH:mm:ss yyyy Z";

    void init(String actualPath, boolean newRun);

    void close();

    void updateAccumlator(Map<String, Object> accumulator);

    void info(String description);

    void info(String description, Object... objects);

    void error(String description);

    void error(String className, String description);

    void error(String description, Object... params);

    void error(String className, String description, Object... params);

    void putLandmarkByKey(String key, Object value);

    void appendSequentialLandmarkByKey(String key, Object value);

    Map<String, Object> getAccumulatorInfo() throws IOException;

    Landmark getLandmark() throws IOException;

    LandmarkReport getLandmarkReport() throws IOException;

    List<TraceItem> getTraces() throws IOException;

    String getAccumulatorInfoAsString() throws IOException;

    String getAccumulatorInfoPath();
}
