/*
 * Renders the job's main page from two sources: container reports from the YARN ResourceManager
 * and values the application master serves from its key-value web service. It adds a kill button
 * with its script, a job overview table, a table of links to the log, accumulator and snapshot
 * pages, and the container list. The container rows are written as a JavaScript array in a script
 * rather than into the table body. The YARN client started in the constructor is stopped after one
 * container query, so a second render on the same instance would query a stopped client.
 */
package com.jalrovio.hadoop.pico.yarn.webapp.view;

import com.google.inject.Inject;
import com.jalrovio.hadoop.yarn.launcher.ApplicationMaster;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import org.apache.commons.lang.StringEscapeUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.yarn.api.records.ContainerReport;
import org.apache.hadoop.yarn.client.api.YarnClient;
import org.apache.hadoop.yarn.conf.YarnConfiguration;
import org.apache.hadoop.yarn.server.webapp.dao.ContainerInfo;
import org.apache.hadoop.yarn.util.StringHelper;
import org.apache.hadoop.yarn.util.Times;
import org.apache.hadoop.yarn.webapp.View;
import org.apache.hadoop.yarn.webapp.hamlet2.Hamlet;
import org.apache.hadoop.yarn.webapp.util.WebAppUtils;
import org.apache.hadoop.yarn.webapp.view.HtmlBlock;
import org.apache.hadoop.yarn.webapp.view.InfoBlock;

public class PicoAppBlock extends HtmlBlock {

    protected final ApplicationMaster appMaster;
    /**
     * Read for the HTTP scheme and the ResourceManager web address when building links.
     */
    protected Configuration conf;
    protected final YarnClient yarnClient;

    @Inject
    protected PicoAppBlock(ApplicationMaster am, Configuration conf,
                          View.ViewContext ctx) {
        super(ctx);
        appMaster = am;
        this.conf = conf;

        // A YARN client is created and started each time this block is constructed; render stops
        // it once the container list is read.
        yarnClient = YarnClient.createYarnClient();
        yarnClient.init(conf);
        yarnClient.start();
    }

    /**
     * Builds a link into the ResourceManager web UI from the scheme prefix, the configured or
     * default RM web address, "cluster" and the given parts, joined by StringHelper.ujoin; with no
     * parts, addAll returns false and the method returns null.
     */
    private String originalUrlJoin(String... parts) {
        ArrayList<String> args = new ArrayList<String>();
        args.add(WebAppUtils.getHttpSchemePrefix(conf));
        args.add(conf.get(YarnConfiguration.RM_WEBAPP_ADDRESS, YarnConfiguration.DEFAULT_RM_WEBAPP_ADDRESS));
        args.add("cluster");
        if (!args.addAll(Arrays.asList(parts))) {
            return null;
        } else {
            // toArray(parts) only uses parts for its element type; the list is longer than parts,
            // so a new array is returned.
            return StringHelper.ujoin(null, args.toArray(parts));
        }
    }

    @Override
    protected void render(Block html) {

        String appId = appMaster.getApplicationId().toString();
        List<ContainerReport> containers = null;
        try {
            // If the query fails, containers stays null and the table is emitted with no data
            // rows.
            containers = yarnClient.getContainers(appMaster.getAppAttemptId());
        } catch (Exception e) {
            e.printStackTrace();
            LOG.warn("Get container list failed");
        } finally {
            // Stopped in finally so the client is released whether or not the query succeeds.
            yarnClient.stop();
        }

        // Kill Button
        html.div().button().$onclick("confirmAction()").b("Kill Job").__().__();

        // Kill js
        StringBuilder script = new StringBuilder();
        // The script asks for confirmation, sends a PUT setting the state to KILLED at
        // /ws/v1/cluster/apps/<id>/state on the serving host, and on success goes to the app's
        // cluster page after one second; failures only reach the browser console.
        script.append("function confirmAction() {")
                .append(" b = confirm(\"Are you sure?\");")
                .append(" if (b == true) {")
                .append(" $.ajax({")
                .append(" type: 'PUT',")
                .append(" url: '/ws/v1/cluster/apps/")
                .append(appId)
                .append("/state',")
                .append(" contentType: 'application/json',")
                .append(" data: '{\"state\":\"KILLED\"}',")
                .append(" dataType: 'json'")
                .append(" }).done(function(data){")
                .append(" setTimeout(function(){")
                .append(" location.href = '/cluster/app/")
                .append(appId)
                .append("';")
                .append(" }, 1000);")
                .append(" }).fail(function(data){")
                .append(" console.log(data);")
                .append(" });")
                .append(" }")
                .append("}");

        html.script().$type("text/javascript").__(script.toString()).__();

        // The amount of work done by the PICO app as a float value between 0 and 1
        // and percentage
        String progress = appMaster.sendToWebService("MiniKV/get/?key=progress",
                "GET",
                new HashMap<String, String>(){{
                    put("Accept", "text/plain");
                    put("Connection", "close");
                }},
                null);

        if (progress == null || progress.isEmpty()) {
            progress = "N/A";
        } else {
            try {
                // Turns a fraction into a percentage with one decimal, e.g. "0.375" becomes
                // "37.5%"; a value that is not a number is shown as stored.
                progress = String.format("%.1f%%", Float.parseFloat(progress) * 100.0);
            } catch (Exception ignored) {

            }
        }

        // PICO spec version of this runner
        String version = appMaster.sendToWebService("MiniKV/get/?key=version",
                "GET",
                new HashMap<String, String>(){{
                    put("Accept", "text/plain");
                    put("Connection", "close");
                }},
                null);
                if(version == null || version.isEmpty()) {
                    version = "N/A";
                }

        // Points at this application's page in the ResourceManager UI.
        String originalTrackingUrl = originalUrlJoin("app", appId);

        // Pico application overview
        info("Job Overview")
        .__("Application ID:", appId)
        .__("User:", appMaster.getAppSubmitUser())
        .__("Name:", appMaster.getAppName())
        .__("Queue:", appMaster.getAppQueue())
        .__("Status:", appMaster.getAppStage())
        .__("YARN Tracking URL:", originalTrackingUrl, "URL")
        .__("Application Master Started:", appMaster.getAMStartTime() > 0 ?
                Times.format(appMaster.getAMStartTime()) : "Not started yet")
        .__("All Containers Started:", appMaster.getAllContainerStartTime() > 0 ?
                Times.format(appMaster.getAllContainerStartTime()) : "Not started yet")
        .__("Container Allocation(Req/Alloc/OverAlloc):",
                appMaster.getNumTotalContainer() + "/" + appMaster.getNumAllocatedContainer() +
                        "/" + appMaster.getNumOverAllocatedContainer())
        .__("Progress:", progress)
        .__("Version:", version);
        // Start times at or below zero read "Not started yet" above, and the allocation row reads
        // like 4/4/0 for requested, allocated and over-allocated counts.
        html.__(InfoBlock.class);
        // Clearing empties the stored rows so a later render of this block starts fresh.
        info("Job Overview").clear();

        // Links
        info("Progress Meter")
                .__("Last 4K Important Logs:", StringHelper.ujoin("rlog", "-4096"), "Logs")
                .__("Last 16K Important Logs:", StringHelper.ujoin("rlog", "-16384"), "Logs")
                .__("All Important Logs:", StringHelper.ujoin("rlog","0"), "Logs")
                .__("Accumulators:", "accumulator", "Details")
                .__("Accumulator Snapshots:", "accsnapshot", "Details");
        // The links are relative to this page: the three rlog links pass -4096, -16384 and 0 as
        // log.start to the log page, and the last two open the accumulator and snapshot pages.
        html.__(InfoBlock.class);
        info("Progress Meter").clear();

        // Containers Info Table
        html.div(".info-wrap.ui-widget-content.ui-corner-bottom").__();

        // Only the header row is written into the table here; tbody stays open until the end of
        // render and receives no rows.
        Hamlet.TBODY<Hamlet.TABLE<Hamlet>> tbody = html.
                table("#containers")
                .thead()
                .tr()
                .th(".id", "Container ID")
                .th(".role", "Role")
                .th(".rank", "Rank")
                .th(".logs", "Logs")
                .th(".node", "Node")
                .__()
                .__()
                .tbody();

        // Each container adds one row ending in "],\n" to this text array; role, rank and node
        // text are HTML-escaped and then JavaScript-escaped because they sit inside HTML links
        // within double-quoted script strings.
        StringBuilder containersTableData = new StringBuilder("[\n");
        if(containers != null) {
                    for (ContainerReport containerReport : containers) {

                        // ContainerInfo wraps the report to expose the id, log URL and node fields
                        // used below.
                        ContainerInfo container = new ContainerInfo(containerReport);

                        String containerIdStr = container.getContainerId().toString();

                        // Rank
                        String rank = appMaster.sendToWebService("MiniKV/get/?key=rank_" + containerIdStr,
                                "GET",
                                new HashMap<String, String>() {{
                                    put("Accept", "text/plain");
                                    put("Connection", "close");
                                }},
                                null);

                        // The rank is stored under rank_<container id>; without one it becomes N/A
                        // and is still used in the role lookup below.
                        if (rank == null || rank.isEmpty()) {
                            rank = "N/A";
                        }

                        // Role
                        String role = appMaster.sendToWebService("MiniKV/get/?key=role_" + rank,
                                "GET",
                                new HashMap<String, String>() {{
                                    put("Accept", "text/plain");
                                    put("Connection", "close");
                                }},
                                null);
                        // The role key is built from the rank, so an N/A rank looks up role_N/A. A
                        // stored list is respaced, e.g. "ps,worker" shows as "ps, worker".
                        if (role == null || role.isEmpty()) {
                            role = "N/A";

                        } else {
                            role = StringUtils.join(StringUtils.split(role, ','), ", ");
                        }

                        // getNodeHttpAddress is not available in every Hadoop version,
                        // so check for it first and fall back to the assigned node id
                        String nodeId = "N/A";
                        // Stays "#" unless the HTTP address is found, so in the fallback case the
                        // node link goes nowhere.
                        String nodeUrl = "#";
                        try {
                            // getMethod throws NoSuchMethodException when the running Hadoop lacks
                            // the method, sending control to the catch, which uses the assigned
                            // node id instead.
                            container.getClass().getMethod("getNodeHttpAddress");
                            if (container.getNodeHttpAddress() != null) {
                                nodeId = container.getNodeHttpAddress();
                                nodeUrl = nodeId;
                            }
                        } catch (Exception e) {

                            if (container.getAssignedNodeId() != null) {
                                nodeId = container.getAssignedNodeId();
                            }
                        }

                        // generate container table data for js
                        containersTableData
                                .append("[\"<a href='")
                                .append(originalUrlJoin("container", containerIdStr))
                                .append("'>")
                                .append(containerIdStr)
                                .append("</a>\",\"")
                                .append(StringEscapeUtils.escapeJavaScript(StringEscapeUtils.escapeHtml(role)))
                                .append("\",\"")
                                .append(StringEscapeUtils.escapeJavaScript(StringEscapeUtils.escapeHtml(rank)))
                                .append("\",\"<a href='")
                                .append((container.getLogUrl() == null ? "#" : container.getLogUrl()))
                                .append("'>")
                                .append((container.getLogUrl() == null ? "N/A" : "Logs"))
                                .append("</a>\", \"<a href='")
                                .append(nodeUrl)
                                .append("'>")
                                .append(StringEscapeUtils.escapeJavaScript(StringEscapeUtils.escapeHtml(nodeId)))
                                .append("</a>\"],\n");
                    }


                    // delete the last comma
                    if (containersTableData.charAt(containersTableData.length() - 2) == ',') {
                        // Each row ends in "],\n", so the character before the newline is the
                        // trailing comma; deleting just that index keeps the newline. With no rows
                        // the buffer is "[\n" and nothing is removed. Two rows end as
                        // "[\n[...],\n[...]\n]" once the closing bracket is added.
                        containersTableData.delete(containersTableData.length() - 2, containersTableData.length() - 1);
                    }

        }

        // end of containers table data in js
        containersTableData.append("]");
        // The array is emitted as a global variable named containersTableData for page script to
        // read.
        html.script().$type("text/javascript")
                .__("var containersTableData=" + containersTableData)
                .__();

        // Closes tbody and then the table, after the script, leaving the table body empty.
        tbody.__().__();
    }

}
