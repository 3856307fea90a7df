/*
 * Drives one PICO job from inside its YARN AM container. run reads the job's size and command from
 * the environment, starts the REST WebService and the web UI, registers with the ResourceManager,
 * asks for the containers and launches the same command in each. It then polls every second until
 * every launched container has completed, and unregisters with SUCCEEDED only if all of them
 * exited with status 0. The getters feed the web UI; the fields that change while the job runs are
 * volatile, so UI threads see current values.
 */
package com.jalrovio.hadoop.yarn.launcher;

import com.jalrovio.hadoop.pico.yarn.webapp.PicoWebApp;
import com.jalrovio.restfulapi.WebService;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.io.IOUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.hadoop.yarn.api.ApplicationConstants;
import org.apache.hadoop.yarn.api.ApplicationConstants.Environment;
import org.apache.hadoop.yarn.api.protocolrecords.AllocateResponse;
import org.apache.hadoop.yarn.api.records.ApplicationAttemptId;
import org.apache.hadoop.yarn.api.records.ApplicationId;
import org.apache.hadoop.yarn.api.records.ApplicationReport;
import org.apache.hadoop.yarn.api.records.Container;
import org.apache.hadoop.yarn.api.records.ContainerId;
import org.apache.hadoop.yarn.api.records.ContainerLaunchContext;
import org.apache.hadoop.yarn.api.records.ContainerStatus;
import org.apache.hadoop.yarn.api.records.FinalApplicationStatus;
import org.apache.hadoop.yarn.api.records.Priority;
import org.apache.hadoop.yarn.api.records.Resource;
import org.apache.hadoop.yarn.client.api.AMRMClient;
import org.apache.hadoop.yarn.client.api.AMRMClient.ContainerRequest;
import org.apache.hadoop.yarn.client.api.NMClient;
import org.apache.hadoop.yarn.client.api.YarnClient;
import org.apache.hadoop.yarn.conf.YarnConfiguration;
import org.apache.hadoop.yarn.webapp.WebApp;
import org.apache.hadoop.yarn.webapp.WebApps;

/**
 * Runs a PICO job: starts the REST WebService and the web UI, registers with the ResourceManager,
 * runs the job's command in each of its containers and unregisters when all of them have ended.
 */
public class ApplicationMaster {
    private static final Log LOG = LogFactory.getLog(ApplicationMaster.class);

    /** Number of containers the job asks for, in the AM's environment. */
    public static final String NUM_CONTAINERS_ENV = "PICO_NUM_CONTAINERS";
    /** The job's command, in the AM's environment. */
    public static final String COMMAND_ENV = "PICO_COMMAND";
    /** URI of the REST WebService, in each container's environment. */
    public static final String WEBSERVICE_URI_ENV = "PICO_WEBSERVICE_URI";
    /** Path of the Trailer's record, passed on to RunningInfoReporter. */
    public static final String RUNNING_INFO_ENV = "RUNNING_INFO_REPORTER_ROOT_URI";
    /** Ends a container's command, so that its output lands in the container's logs. */
    static final String LOG_REDIRECTS = " 1>" + ApplicationConstants.LOG_DIR_EXPANSION_VAR + "/"
            + ApplicationConstants.STDOUT + " 2>" + ApplicationConstants.LOG_DIR_EXPANSION_VAR + "/"
            + ApplicationConstants.STDERR;

    /**
     * Reads yarn-site.xml from the classpath. Client ships its configuration under that name into
     * the working directory, which leads the classpath.
     */
    private final YarnConfiguration conf = new YarnConfiguration();
    private ApplicationAttemptId appAttemptId;
    private ApplicationReport appReport;
    private WebService webService;
    /**
     * Moves from STARTING to REQUESTING to RUNNING, then SUCCEEDED or FAILED. With zero containers
     * it goes from REQUESTING straight to the end state.
     */
    private volatile String appStage = "STARTING";
    private final long amStartTime = System.currentTimeMillis();
    /**
     * Stays zero until the last requested container has been launched.
     */
    private volatile long allContainerStartTime = 0;
    private int numTotalContainer;
    private volatile int numAllocatedContainer = 0;
    /**
     * Counts containers the ResourceManager handed out beyond numTotalContainer; each is released
     * at once.
     */
    private volatile int numOverAllocatedContainer = 0;

    public ApplicationId getApplicationId() {
        // appAttemptId is set at the start of run; a call before that throws NullPointerException.
        return appAttemptId.getApplicationId();
    }

    public ApplicationAttemptId getAppAttemptId() {
        return appAttemptId;
    }

    public String getAppSubmitUser() {
        // Comes from the report fetched once at start, so user, name and queue are as they were
        // then.
        return appReport.getUser();
    }

    public String getAppName() {
        return appReport.getName();
    }

    public String getAppQueue() {
        return appReport.getQueue();
    }

    public String getAppStage() {
        return appStage;
    }

    public long getAMStartTime() {
        return amStartTime;
    }

    public long getAllContainerStartTime() {
        return allContainerStartTime;
    }

    public int getNumTotalContainer() {
        return numTotalContainer;
    }

    public int getNumAllocatedContainer() {
        return numAllocatedContainer;
    }

    public int getNumOverAllocatedContainer() {
        return numOverAllocatedContainer;
    }

    /**
     * Sends one request to the REST WebService; returns the answer's text, or null when the
     * request fails or the answer has no content.
     */
    public String sendToWebService(String path, String method, Map<String, String> headers, String body) {
        try {
            // path is appended to the service URI exactly as given, with no separator added.
            HttpURLConnection conn = (HttpURLConnection) new URL(webService.getUriString() + path).openConnection();
            conn.setRequestMethod(method);
            // headers must not be null; pass an empty map for none.
            for (Map.Entry<String, String> header : headers.entrySet()) {
                conn.setRequestProperty(header.getKey(), header.getValue());
            }
            if (body != null) {
                // Output is enabled only when there is a body, so a null body sends nothing, as a
                // GET needs.
                conn.setDoOutput(true);
                try (OutputStream out = conn.getOutputStream()) {
                    out.write(body.getBytes(StandardCharsets.UTF_8));
                }
            }
            // Any status but 200, including 201 and 204, yields null. HttpURLConnection reports
            // 4xx and 5xx through this code rather than by throwing here.
            if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return null;
            }
            try (InputStream in = conn.getInputStream()) {
                return IOUtils.toString(in, StandardCharsets.UTF_8);
            }
        } catch (IOException e) {
            LOG.warn("Request " + method + " " + path + " to WebService failed: " + e);
            return null;
        }
    }

    /**
     * Escapes text for the double quotes that YARN's launch script puts around environment values
     * and commands, so that it reaches the container as it was written.
     */
    static String escapeForLaunchScript(String text) {
        // Puts a backslash before each backslash, double quote, dollar sign and backtick. For
        // example, the text echo "$HOME" becomes echo \"\$HOME\", which the shell reads back as
        // echo "$HOME".
        return text.replaceAll("([\\\\\"$`])", "\\\\$1");
    }

    private boolean run() throws Exception {
        // The NodeManager sets CONTAINER_ID in every container; the attempt, and through it the
        // application id, are taken from it.
        appAttemptId = ContainerId.fromString(System.getenv(Environment.CONTAINER_ID.name()))
                .getApplicationAttemptId();
        // A missing or non-numeric value throws here, before anything starts, and main exits with
        // 1.
        numTotalContainer = Integer.parseInt(System.getenv(NUM_CONTAINERS_ENV));
        String command = System.getenv(COMMAND_ENV);

        YarnClient yarnClient = YarnClient.createYarnClient();
        yarnClient.init(conf);
        yarnClient.start();
        // One call fetches the submit user, name and queue that the web UI shows; the client is
        // not needed after that.
        appReport = yarnClient.getApplicationReport(getApplicationId());
        yarnClient.stop();

        webService = new WebService();
        // If the REST service cannot start, run returns false before registering and main exits
        // with 1.
        if (!webService.startServer()) {
            return false;
        }
        // Passing this instance lets pages such as PicoAppPage have the ApplicationMaster
        // injected. Port 0 takes a free port, which webApp.port() reads back for trackingUrl.
        WebApp webApp = WebApps.$for("yarn", ApplicationMaster.class, this).with(conf)
                .at(webService.getHost(), 0, true).start(new PicoWebApp());
        String trackingUrl = "http://" + webService.getHost() + ":" + webApp.port() + "/";
        LOG.info("PICO web UI at " + trackingUrl);

        AMRMClient<ContainerRequest> amRMClient = AMRMClient.createAMRMClient();
        amRMClient.init(conf);
        amRMClient.start();
        // Registration must come before allocate. The tracking URL lets the ResourceManager link
        // to the web UI.
        amRMClient.registerApplicationMaster(webService.getHost(), -1, trackingUrl);

        NMClient nmClient = NMClient.createNMClient();
        nmClient.init(conf);
        nmClient.start();

        appStage = "REQUESTING";
        List<ContainerRequest> requests = new ArrayList<ContainerRequest>();
        for (int i = 0; i < numTotalContainer; i++) {
            // Each ask is 128 MB and 1 vcore at priority 0 with no node or rack preference, so all
            // asks add up to one count at that priority.
            ContainerRequest request = new ContainerRequest(Resource.newInstance(128, 1), null, null,
                    Priority.newInstance(0));
            amRMClient.addContainerRequest(request);
            requests.add(request);
        }

        Map<String, String> env = new HashMap<String, String>();
        // Containers find the REST service through this variable. In the command below, the
        // newline before the closing parenthesis keeps a command that ends in a shell comment from
        // swallowing it.
        env.put(WEBSERVICE_URI_ENV, webService.getUriString());
        // a subshell, so that every line of the command writes to the container's logs
        List<String> commands = Collections.singletonList("(" + escapeForLaunchScript(command) + "\n)" + LOG_REDIRECTS);

        Set<ContainerId> launched = new HashSet<ContainerId>();
        int numCompleted = 0;
        boolean succeeded = true;
        // Each allocate call is also the heartbeat, with progress as the share of containers done:
        // 1 of 4 reports 0.25. With numTotalContainer 0 the loop never runs and the job ends
        // SUCCEEDED.
        while (numCompleted < numTotalContainer) {
            AllocateResponse response = amRMClient.allocate((float) numCompleted / numTotalContainer);
            for (Container container : response.getAllocatedContainers()) {
                // Once the count is reached, every further container goes back to the
                // ResourceManager unused.
                if (numAllocatedContainer >= numTotalContainer) {
                    amRMClient.releaseAssignedContainer(container.getId());
                    numOverAllocatedContainer++;
                    continue;
                }
                // Every container gets the same environment and command and no local resources. A
                // failed start throws out of run, and main exits with 1.
                nmClient.startContainer(container,
                        ContainerLaunchContext.newInstance(null, env, commands, null, null, null));
                launched.add(container.getId());
                numAllocatedContainer++;
                if (numAllocatedContainer == numTotalContainer) {
                    // removed only now: a smaller ask sent while the RM is still allocating would
                    // be taken as new demand and allocate more than the job needs
                    for (ContainerRequest request : requests) {
                        amRMClient.removeContainerRequest(request);
                    }
                    allContainerStartTime = System.currentTimeMillis();
                    appStage = "RUNNING";
                }
            }
            for (ContainerStatus status : response.getCompletedContainersStatuses()) {
                // Statuses for released extra containers also arrive here; checking launched keeps
                // them from counting and ending the loop early.
                if (launched.contains(status.getContainerId())) {
                    numCompleted++;
                    LOG.info("Container " + status.getContainerId() + " exited with " + status.getExitStatus());
                    // A single non-zero exit, such as 1 from a failing command, makes the whole
                    // job FAILED; later successes do not undo it.
                    succeeded &= status.getExitStatus() == 0;
                }
            }
            Thread.sleep(1000);
        }

        appStage = succeeded ? "SUCCEEDED" : "FAILED";
        // The final status, with appStage as the diagnostics text, is what Client waits for, so it
        // is sent before the clients and servers stop.
        amRMClient.unregisterApplicationMaster(
                succeeded ? FinalApplicationStatus.SUCCEEDED : FinalApplicationStatus.FAILED,
                appStage, null);
        nmClient.stop();
        amRMClient.stop();
        webApp.stop();
        webService.stopServer();
        return succeeded;
    }

    public static void main(String[] args) {
        try {
            // The exit code is 0 only when every container exited with 0.
            System.exit(new ApplicationMaster().run() ? 0 : 1);
        } catch (Throwable e) {
            // the WebService's threads would keep a failed AM alive
            LOG.fatal("ApplicationMaster failed", e);
            System.exit(1);
        }
    }
}
