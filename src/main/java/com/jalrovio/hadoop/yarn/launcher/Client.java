/*
 * Submits one PICO job to YARN and waits for it to end. run writes this client's configuration to
 * a local file that the AM container receives as yarn-site.xml. It builds the AM's classpath from
 * this JVM's own, passes the container count and the escaped command in the AM's environment, and
 * submits. It then polls the application report once a second, prints the tracking URL once the AM
 * is running, and returns whether the job ended SUCCEEDED.
 */
package com.jalrovio.hadoop.yarn.launcher;

import java.io.File;
import java.io.OutputStream;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.FileStatus;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.yarn.api.ApplicationConstants;
import org.apache.hadoop.yarn.api.ApplicationConstants.Environment;
import org.apache.hadoop.yarn.api.records.ApplicationId;
import org.apache.hadoop.yarn.api.records.ApplicationReport;
import org.apache.hadoop.yarn.api.records.ApplicationSubmissionContext;
import org.apache.hadoop.yarn.api.records.ContainerLaunchContext;
import org.apache.hadoop.yarn.api.records.FinalApplicationStatus;
import org.apache.hadoop.yarn.api.records.LocalResource;
import org.apache.hadoop.yarn.api.records.LocalResourceType;
import org.apache.hadoop.yarn.api.records.LocalResourceVisibility;
import org.apache.hadoop.yarn.api.records.Resource;
import org.apache.hadoop.yarn.api.records.URL;
import org.apache.hadoop.yarn.api.records.YarnApplicationState;
import org.apache.hadoop.yarn.client.api.YarnClient;
import org.apache.hadoop.yarn.client.api.YarnClientApplication;
import org.apache.hadoop.yarn.conf.YarnConfiguration;

/**
 * Submits a PICO job: the ApplicationMaster runs with this client's classpath and configuration,
 * which suits a cluster on this machine, and starts the job's command in each of its containers.
 */
public class Client {

    /**
     * Used for the YARN client and written out whole for the AM.
     */
    private final Configuration conf;

    public Client(Configuration conf) {
        this.conf = conf;
    }

    /**
     * Submits the job and waits for its end; true when it succeeded.
     */
    public boolean run(int numContainers, String command) throws Exception {
        YarnClient yarnClient = YarnClient.createYarnClient();
        yarnClient.init(conf);
        yarnClient.start();
        // createApplication reserves the application id that also names the configuration file.
        YarnClientApplication app = yarnClient.createApplication();
        ApplicationSubmissionContext appContext = app.getApplicationSubmissionContext();
        ApplicationId appId = appContext.getApplicationId();
        appContext.setApplicationName("PICO");

        // The AM reads this configuration as yarn-site.xml from its working directory
        FileSystem fs = FileSystem.getLocal(conf);
        // Qualified so the path carries the file: scheme that URL.fromPath needs for the
        // NodeManager to fetch it.
        Path confFile = fs.makeQualified(new Path(System.getProperty("java.io.tmpdir"), appId + "-conf.xml"));
        try (OutputStream out = fs.create(confFile, true)) {
            conf.writeXml(out);
        }
        // Removed only when the local FileSystem closes or the JVM exits, which comes after run
        // has waited for the job's end.
        fs.deleteOnExit(confFile);
        // YARN checks the size and modification time given here against the file when it localizes
        // it, so the file must not change after this point.
        FileStatus confStatus = fs.getFileStatus(confFile);
        LocalResource confResource = LocalResource.newInstance(URL.fromPath(confFile), LocalResourceType.FILE,
                LocalResourceVisibility.APPLICATION, confStatus.getLen(), confStatus.getModificationTime());

        // The working directory comes first, so the localized yarn-site.xml is found as a
        // resource. Each later entry is this JVM's classpath entry made absolute against this
        // process's working directory.
        StringBuilder classpath = new StringBuilder(Environment.PWD.$$());
        for (String entry : System.getProperty("java.class.path").split(File.pathSeparator)) {
            classpath.append(File.pathSeparator).append(new File(entry).getAbsolutePath());
        }
        Map<String, String> env = new HashMap<String, String>();
        env.put(Environment.CLASSPATH.name(), classpath.toString());
        env.put(ApplicationMaster.NUM_CONTAINERS_ENV, String.valueOf(numContainers));
        // Escaped here because the AM's launch script undoes one level, so the AM reads the
        // command as typed; the AM escapes it again for each container.
        env.put(ApplicationMaster.COMMAND_ENV, ApplicationMaster.escapeForLaunchScript(command));
        String runningInfoUri = System.getenv(ApplicationMaster.RUNNING_INFO_ENV);
        // Passed on only when it is set in this client's environment.
        if (runningInfoUri != null) {
            env.put(ApplicationMaster.RUNNING_INFO_ENV, runningInfoUri);
        }
        // Uses the java of this JVM. The add-opens placeholder is filled in by YARN at launch, and
        // the redirects send the AM's output to its container logs.
        String amCommand = new File(System.getProperty("java.home"), "bin/java").getPath()
                + " " + ApplicationConstants.JVM_ADD_OPENS_VAR + " " + ApplicationMaster.class.getName()
                + ApplicationMaster.LOG_REDIRECTS;
        appContext.setAMContainerSpec(ContainerLaunchContext.newInstance(
                Collections.singletonMap(YarnConfiguration.YARN_SITE_CONFIGURATION_FILE, confResource),
                env, Collections.singletonList(amCommand), null, null, null));
        // The AM container gets 1024 MB and 1 vcore.
        appContext.setResource(Resource.newInstance(1024, 1));

        yarnClient.submitApplication(appContext);
        System.out.println("Submitted application " + appId);

        String trackingUrl = null;
        ApplicationReport report = yarnClient.getApplicationReport(appId);
        // The final status stays UNDEFINED until the AM unregisters; a KILLED or FAILED state also
        // ends the wait.
        while (report.getFinalApplicationStatus() == FinalApplicationStatus.UNDEFINED
                && report.getYarnApplicationState() != YarnApplicationState.KILLED
                && report.getYarnApplicationState() != YarnApplicationState.FAILED) {
            // Printed once, the first time the application is RUNNING; the web UI sits under yarn/
            // of the tracking URL.
            if (trackingUrl == null && report.getYarnApplicationState() == YarnApplicationState.RUNNING) {
                trackingUrl = report.getTrackingUrl();
                System.out.println("Tracking URL: " + trackingUrl + " (web UI: " + trackingUrl + "yarn/)");
            }
            Thread.sleep(1000);
            report = yarnClient.getApplicationReport(appId);
        }
        System.out.println("Application " + appId + " ended " + report.getFinalApplicationStatus());
        yarnClient.stop();
        return report.getFinalApplicationStatus() == FinalApplicationStatus.SUCCEEDED;
    }

    public static void main(String[] args) throws Exception {
        if (args.length != 2) {
            System.err.println("usage: Client <numContainers> <command>");
            // An exit code of -1 reaches the shell as 255.
            System.exit(-1);
        }
        // The first argument is the container count; the second is the whole command as one
        // string.
        System.exit(new Client(new YarnConfiguration()).run(Integer.parseInt(args[0]), args[1]) ? 0 : 1);
    }
}
