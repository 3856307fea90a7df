package com.jalrovio.restfulapi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.jalrovio.restfulapi.util.ResourcePool;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import org.apache.commons.io.IOUtils;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

public class WebServiceTest {

    private static WebService ws;

    @BeforeClass
    public static void start() {
        ws = new WebService("127.0.0.1");
        assertTrue(ws.startServer());
    }

    @AfterClass
    public static void stop() {
        ws.stopServer();
    }

    /** Sends one request; returns the status code, a space and the answer's text. */
    private static String call(String method, String path, String contentType, String body) throws Exception {
        HttpURLConnection conn = (HttpURLConnection) new URL(ws.getUriString() + path).openConnection();
        conn.setRequestMethod(method);
        // A ten-second read timeout makes a request that never answers fail the test instead of
        // hanging it.
        conn.setReadTimeout(10000);
        if (body != null) {
            // Output is enabled only when a body is sent, so GET and DELETE calls carry neither a
            // body nor a Content-Type.
            conn.setDoOutput(true);
            conn.setRequestProperty("Content-Type", contentType);
            try (OutputStream out = conn.getOutputStream()) {
                out.write(body.getBytes(StandardCharsets.UTF_8));
            }
        }
        int status = conn.getResponseCode();
        // A status of 400 or above puts its body on the error stream, which can be null, so the
        // text falls back to empty.
        InputStream in = status < 400 ? conn.getInputStream() : conn.getErrorStream();
        return status + " " + (in == null ? "" : IOUtils.toString(in, StandardCharsets.UTF_8));
    }

    private static String get(String path) throws Exception {
        return call("GET", path, null, null);
    }

    private static final String OCTETS = "application/octet-stream";
    private static final String JSON = "application/json";

    @Test
    public void miniKV() throws Exception {
        assertEquals("200 ", call("POST", "MiniKV/put?key=k", OCTETS, "hello world"));
        assertEquals("200 hello world", get("MiniKV/get?key=k"));
        assertEquals("200 world", get("MiniKV/get?key=k&start=6"));
        // A negative start counts from the end: for the 11 characters of hello world, start -4
        // begins at index 7, giving orld.
        assertEquals("200 orld", get("MiniKV/get?key=k&start=-4"));
        call("POST", "MiniKV/append?key=k", OCTETS, "!");
        assertEquals("200 hello world!", get("MiniKV/get?key=k"));
        assertTrue(get("MiniKV/dump").contains("\"k\":\"hello world!\""));
        call("DELETE", "MiniKV/remove?key=k", null, null);
        // After removal, a get finds nothing and answers 204 with an empty body.
        assertEquals("204 ", get("MiniKV/get?key=k"));

        // a two-byte character across the 4096-byte read boundary
        String wide = new String(new char[4095]).replace('\0', 'a') + "\u00e9\u00e9";
        // The text is 4095 a's followed by two é's of two UTF-8 bytes each, so the first é fills
        // bytes 4095 and 4096; the exact round trip requires both halves to be joined.
        call("POST", "MiniKV/put?key=w", OCTETS, wide);
        call("POST", "MiniKV/append?key=w", OCTETS, wide);
        assertEquals("200 " + wide + wide, get("MiniKV/get?key=w"));
    }

    @Test
    public void autoIncrement() throws Exception {
        assertEquals("200 0", get("AutoIncrement/get?key=ids&name=a"));
        assertEquals("200 1", get("AutoIncrement/get?key=ids&name=b"));
        // A name already seen gets its old id back instead of a new one.
        assertEquals("200 0", get("AutoIncrement/get?key=ids&name=a"));
        String lookup = get("AutoIncrement/lookup?key=ids");
        assertTrue(lookup, lookup.contains("\"size\":2") && lookup.contains("\"b\":1"));
        call("DELETE", "AutoIncrement/reset?key=ids", null, null);
        // Reset drops every name, so b now gets id 0.
        assertEquals("200 0", get("AutoIncrement/get?key=ids&name=b"));
    }

    @Test
    public void stringAllGather() throws Exception {
        String form = "application/x-www-form-urlencoded";
        call("POST", "StringAllGather/append", form, "key=g&value=x");
        call("POST", "StringAllGather/append", form, "key=g&value=y");
        String gathered = get("StringAllGather/gather?key=g&expect=2");
        // The values come back in the order they were appended.
        assertTrue(gathered, gathered.contains("\"size\":2") && gathered.contains("[\"x\",\"y\"]"));
        call("DELETE", "StringAllGather/reset?key=g", null, null);
        call("POST", "StringAllGather/append", form, "key=g&value=z");
        assertTrue(get("StringAllGather/gather?key=g&expect=1").contains("[\"z\"]"));
    }

    @Test
    public void runningInfoReporter() throws Exception {
        String info = "{\"severity\":\"INFO\",\"msg\":\"started\",\"errcode\":\"\"}";
        // Logging before initialize is refused with 406.
        assertTrue(call("PUT", "RunningInfoReporter/asyncLogging", JSON, info).startsWith("406"));
        assertTrue(get("RunningInfoReporter/initialize").startsWith("200"));
        call("PUT", "RunningInfoReporter/asyncLogging", JSON, info);
        call("PUT", "RunningInfoReporter/asyncLogging", JSON,
                "{\"severity\":\"ERROR\",\"msg\":\"lost\",\"errcode\":\"E7\"}");
        // An entry without errcode is rejected with 400 and does not appear in the logger text.
        assertTrue(call("PUT", "RunningInfoReporter/asyncLogging", JSON,
                "{\"severity\":\"INFO\",\"msg\":\"no code\"}").startsWith("400"));
        call("PUT", "RunningInfoReporter/asyncAccumulator", JSON, "{\"step\":3}");
        call("PUT", "RunningInfoReporter/asyncAccSnapshot", JSON, "{\"PicoAccumulator\":{\"step\":2}}");
        assertTrue(get("RunningInfoReporter/finalize").startsWith("200"));

        // Each entry becomes the severity, a colon and the message, followed by [ERRCODE:code]
        // only when the code is non-empty, with one entry per line.
        assertEquals("200 INFO: started\nERROR: lost[ERRCODE:E7]\n", get("MiniKV/get?key=logger"));
        // accumulator holds the last body exactly as sent, while accsnapshot stores each snapshot
        // followed by a comma.
        assertEquals("200 {\"step\":3}", get("MiniKV/get?key=accumulator"));
        assertEquals("200 {\"PicoAccumulator\":{\"step\":2}},", get("MiniKV/get?key=accsnapshot"));
        // Finalize writes accumulator_info.json, where the error's code appears as className and
        // its message as description.
        String record = new String(Files.readAllBytes(Paths.get(System.getenv("RUNNING_INFO_REPORTER_ROOT_URI"),
                "accumulator_info.json")), StandardCharsets.UTF_8);
        assertTrue(record, record.contains("\"className\":\"E7\",\"description\":\"lost\"")
                && record.contains("\"accumulator\":{\"step\":3}"));
        // A second finalize without a new initialize is refused with 406.
        assertTrue(get("RunningInfoReporter/finalize").startsWith("406"));
    }

    @Test
    public void runningInfoReporterStartsAgainWhileFinalizing() throws Exception {
        ExecutorService finalizer = Executors.newSingleThreadExecutor();
        try {
            // In each of 200 rounds, a finalize on another thread races a second initialize; both
            // finalize calls must answer 200, the first within five seconds.
            for (int i = 0; i < 200; i++) {
                get("RunningInfoReporter/initialize");
                Future<String> ending = finalizer.submit(() -> get("RunningInfoReporter/finalize"));
                get("RunningInfoReporter/initialize");
                assertTrue(ending.get(5, TimeUnit.SECONDS).startsWith("200"));
                assertTrue(get("RunningInfoReporter/finalize").startsWith("200"));
            }
        } finally {
            // shutdownNow stops the finalizer thread even when an assertion fails partway through
            // the loop.
            finalizer.shutdownNow();
        }
    }

    @Test
    public void resourcePoolRefusesReleaseBeyondCapacity() {
        ResourcePool<StringBuilder> pool = new ResourcePool<StringBuilder>(1, StringBuilder::new);
        StringBuilder taken = pool.acquire();
        assertTrue(pool.release(taken));
        // With capacity 1 and the taken object already returned, a further release is refused.
        assertFalse(pool.release(new StringBuilder()));
    }
}
