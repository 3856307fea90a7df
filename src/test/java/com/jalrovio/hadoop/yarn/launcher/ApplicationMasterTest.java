/*
 * Runs the YARN launcher end to end on an in-process MiniYARNCluster that all tests in the class
 * share. One test submits a two-container shell job through Client and polls the application's web
 * UI through the ResourceManager proxy. The other checks that a failing command fails the job. The
 * job script reaches the web service at the address its container sees as PICO_WEBSERVICE_URI.
 */
package com.jalrovio.hadoop.yarn.launcher;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import org.apache.commons.io.IOUtils;
import org.apache.hadoop.yarn.api.records.ApplicationReport;
import org.apache.hadoop.yarn.api.records.YarnApplicationState;
import org.apache.hadoop.yarn.client.api.YarnClient;
import org.apache.hadoop.yarn.conf.YarnConfiguration;
import org.apache.hadoop.yarn.server.MiniYARNCluster;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

public class ApplicationMasterTest {

    /**
     * Each container takes a rank from AutoIncrement keyed by its container id, so two containers
     * get 0 and 1. It stores its rank, its role worker,r<rank> and a progress value, then logs an
     * INFO line. It sleeps 20 seconds before finalizing, so the application stays RUNNING while
     * the test polls.
     */
    private static final String JOB = "U=$PICO_WEBSERVICE_URI; "
            + "R=$(curl -s \"${U}AutoIncrement/get?key=rank&name=$CONTAINER_ID\"); "
            + "put() { curl -s -X POST -H 'Content-Type: application/octet-stream' --data-binary \"$2\" \"${U}MiniKV/put?key=$1\"; }; "
            + "put rank_$CONTAINER_ID $R; put role_$R worker,r$R; put progress 0.5; "
            + "curl -s \"${U}RunningInfoReporter/initialize\"; "
            + "curl -s -X PUT -H 'Content-Type: application/json' "
            + "-d \"{\\\"severity\\\":\\\"INFO\\\",\\\"msg\\\":\\\"rank $R up\\\",\\\"errcode\\\":\\\"\\\"}\" "
            + "\"${U}RunningInfoReporter/asyncLogging\"; "
            + "sleep 20; curl -s \"${U}RunningInfoReporter/finalize\"";

    private static MiniYARNCluster cluster;

    @BeforeClass
    public static void startCluster() {
        cluster = new MiniYARNCluster("pico", 1, 1, 1);
        cluster.init(new YarnConfiguration());
        cluster.start();
    }

    @AfterClass
    public static void stopCluster() {
        cluster.stop();
    }

    private static String fetch(String url) throws Exception {
        try (InputStream in = new URL(url).openStream()) {
            return IOUtils.toString(in, StandardCharsets.UTF_8);
        }
    }

    @Test
    public void jobReportsToItsWebUiAndSucceeds() throws Exception {
        ExecutorService executor = Executors.newSingleThreadExecutor();
        // Client.run goes to its own thread so the test can poll the web UI while the job runs;
        // its result is read only at the end.
        Future<Boolean> job = executor.submit(() -> new Client(cluster.getConfig()).run(2, JOB));

        YarnClient yarnClient = YarnClient.createYarnClient();
        yarnClient.init(cluster.getConfig());
        yarnClient.start();
        String overview = "";
        String logs = "";
        // Polls at most 60 times, once a second, and stops early once the fetched pages show the
        // 2/2/0 marker, rank 1's role and rank 1's log line.
        for (int i = 0; i < 60 && !(overview.contains("2/2/0") && overview.contains("worker, r1")
                && logs.contains("INFO: rank 1 up")); i++) {
            Thread.sleep(1000);
            for (ApplicationReport report : yarnClient.getApplications()) {
                // the RM's proxy, at the port the mini cluster's RM web UI really took
                String webUi = "http://" + cluster.getConfig().get(YarnConfiguration.RM_WEBAPP_ADDRESS)
                        + "/proxy/" + report.getApplicationId() + "/yarn/";
                // Pages are fetched only while the application runs, so the last text fetched is
                // kept for the assertions after it ends.
                if (report.getYarnApplicationState() == YarnApplicationState.RUNNING) {
                    overview = fetch(webUi);
                    logs = fetch(webUi + "rlog/0");
                }
            }
        }
        yarnClient.stop();
        assertTrue(overview, overview.contains("2/2/0"));
        // The role stored as worker,r1 is expected back with a space after the comma, paired with
        // its rank.
        assertTrue(overview, overview.contains("\"worker, r0\",\"0\"") && overview.contains("\"worker, r1\",\"1\""));
        assertTrue(logs, logs.contains("INFO: rank 0 up") && logs.contains("INFO: rank 1 up"));
        assertTrue(job.get(3, TimeUnit.MINUTES));
        executor.shutdown();
    }

    @Test
    public void failingCommandFailsTheJob() throws Exception {
        // A single container running exit 3 ends with a non-zero status, so run must return false.
        assertFalse(new Client(cluster.getConfig()).run(1, "exit 3"));
    }
}
