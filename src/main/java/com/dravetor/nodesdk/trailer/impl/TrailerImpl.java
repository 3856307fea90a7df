/*
 * Keeps a run's trace entries and landmark accumulator in memory and, after every change, rewrites
 * the whole record as one JSON file. A successful call therefore leaves the file holding the full
 * record. init must come first: it fixes the file, opens its FileSystem and either rereads the
 * existing record or starts an empty one, and every other method uses the fields it sets. The read
 * methods getLandmark, getTraces, getLandmarkReport and getAccumulatorInfo parse the file, not the
 * in-memory record. Writes and the raw read share this instance's lock.
 */
package com.dravetor.nodesdk.trailer.impl;

import com.dravetor.nodesdk.trailer.Trailer;
import com.dravetor.nodesdk.trailer.contract.AccumulatorJson;
import com.dravetor.nodesdk.trailer.contract.Landmark;
import com.dravetor.nodesdk.trailer.contract.LandmarkReport;
import com.dravetor.nodesdk.trailer.contract.TraceItem;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.apache.commons.io.IOUtils;
import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;

/**
 * Keeps the record of a run (traces and landmark) and writes it through, as JSON, to one file
 * under the path given to init; the path may be local or any Hadoop FileSystem URI.
 */
public class TrailerImpl implements Trailer {

    /**
     * Name of the record file inside the directory given to init, so each directory holds one
     * record.
     */
    public static final String FILE_NAME = "accumulator_info.json";

    // Gson formats and parses dates with English day and month names whatever the default locale
    private final Gson gson = new GsonBuilder().setDateFormat(DATE_FORMAT).create();
    private FileSystem fs;
    private Path file;
    private AccumulatorJson record;

    @Override
    public synchronized void init(String actualPath, boolean newRun) {
        // The parent may be a plain local path or a URI such as a file: URI.
        file = new Path(actualPath, FILE_NAME);
        try {
            // The FileSystem is chosen by the path's scheme; a path without one goes to the
            // configuration's default file system.
            fs = file.getFileSystem(new Configuration());
            // With newRun false and a file present, the run continues: earlier traces, snapshots
            // and landmark values are kept and new calls append to them. With newRun true they are
            // dropped even if the file exists.
            if (!newRun && fs.exists(file)) {
                record = readRecord();
            } else {
                // The trace list is created here because trace() adds to it without a null check.
                record = new AccumulatorJson();
                record.setTrace(Lists.<TraceItem>newArrayList());
                record.setLandmark(new Landmark());
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        // Writes at once, so the file exists right after init and the read methods can open it
        // before any other call.
        write();
    }

    @Override
    public synchronized void close() {
        write();
    }

    @Override
    public synchronized void updateAccumlator(Map<String, Object> accumulator) {
        Landmark.AccumulatorItem snapshot = new Landmark.AccumulatorItem();
        // The snapshot keeps its own HashMap of the entries as they are at this call, stamped with
        // the current time. The landmark's accumulator is set to the map passed in. Each call adds
        // exactly one snapshot.
        snapshot.setAccumulator(Maps.newHashMap(accumulator));
        snapshot.setTimestamp(new Date());
        record.getLandmark().setAccumulator(accumulator);
        record.getLandmark().getSnapshots().add(snapshot);
        write();
    }

    @Override
    public void info(String description) {
        // The one-argument form skips String.format, so a description holding % is stored as
        // written. Java picks this overload over the varargs one when no arguments follow.
        trace("INFO", null, description);
    }

    @Override
    public void info(String description, Object... objects) {
        // Formatting runs before the lock is taken. A bad pattern throws an IllegalFormatException
        // and nothing is recorded.
        trace("INFO", null, String.format(description, objects));
    }

    @Override
    public void error(String description) {
        trace("ERROR", null, description);
    }

    @Override
    public void error(String className, String description) {
        trace("ERROR", className, description);
    }

    @Override
    public void error(String description, Object... params) {
        trace("ERROR", null, String.format(description, params));
    }

    @Override
    public void error(String className, String description, Object... params) {
        trace("ERROR", className, String.format(description, params));
    }

    /**
     * Every log call ends here: one entry with the current time is appended, then the whole file
     * is rewritten.
     */
    private synchronized void trace(String level, String className, String description) {
        TraceItem item = new TraceItem();
        item.setLevel(level);
        item.setClassName(className);
        item.setDescription(description);
        item.setTime(new Date());
        record.getTrace().add(item);
        write();
    }

    @Override
    public synchronized void putLandmarkByKey(String key, Object value) {
        // Replaces any earlier value under key. The value is serialized by Gson on every later
        // write.
        record.getLandmark().getAccumulator().put(key, value);
        write();
    }

    @Override
    @SuppressWarnings("unchecked")
    public synchronized void appendSequentialLandmarkByKey(String key, Object value) {
        Map<String, Object> accumulator = record.getLandmark().getAccumulator();
        Object sequence = accumulator.get(key);
        // A value under key that is not a List, or no value at all, is replaced by a new list
        // holding only value. Example: with loss absent, 0.9 gives [0.9]; then 0.4 gives [0.9,
        // 0.4].
        List<Object> list = sequence instanceof List ? (List<Object>) sequence : Lists.newArrayList();
        list.add(value);
        accumulator.put(key, list);
        write();
    }

    private synchronized void write() {
        // create with overwrite true replaces the file, so each write stores the full record
        // rather than a change.
        try (OutputStream out = fs.create(file, true)) {
            out.write(gson.toJson(record).getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    @Override
    public Map<String, Object> getAccumulatorInfo() throws IOException {
        // Parses the raw file into maps and lists, with JSON numbers coming back as Double.
        return gson.fromJson(getAccumulatorInfoAsString(), new TypeToken<Map<String, Object>>() {}.getType());
    }

    @Override
    public Landmark getLandmark() throws IOException {
        return readRecord().getLandmark();
    }

    @Override
    public LandmarkReport getLandmarkReport() throws IOException {
        // Turns the accumulator map into a JSON tree and binds it to LandmarkReport, so
        // accumulator keys fill the report's fields by name and keys without a field are ignored.
        return gson.fromJson(gson.toJsonTree(getLandmark().getAccumulator()), LandmarkReport.class);
    }

    @Override
    public List<TraceItem> getTraces() throws IOException {
        return readRecord().getTrace();
    }

    private AccumulatorJson readRecord() throws IOException {
        return gson.fromJson(getAccumulatorInfoAsString(), AccumulatorJson.class);
    }

    @Override
    public synchronized String getAccumulatorInfoAsString() throws IOException {
        try (InputStream in = fs.open(file)) {
            return IOUtils.toString(in, StandardCharsets.UTF_8);
        }
    }

    @Override
    public String getAccumulatorInfoPath() {
        return file.toString();
    }
}
