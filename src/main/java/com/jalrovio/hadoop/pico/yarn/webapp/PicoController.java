/*
 * Maps each web action to the page class that renders it: the index shows the job overview, and
 * the log, accumulator and snapshot actions show their own pages, which fetch their data when they
 * are rendered.
 */
package com.jalrovio.hadoop.pico.yarn.webapp;

import com.google.inject.Inject;
import com.jalrovio.hadoop.pico.yarn.webapp.view.PicoAccSnapshotPage;
import com.jalrovio.hadoop.pico.yarn.webapp.view.PicoAccumulatorPage;
import com.jalrovio.hadoop.pico.yarn.webapp.view.PicoAppPage;
import com.jalrovio.hadoop.pico.yarn.webapp.view.PicoRLogPage;
import com.jalrovio.hadoop.yarn.launcher.ApplicationMaster;

import org.apache.hadoop.yarn.webapp.Controller;

public class PicoController extends Controller implements PicoParams {
    protected final ApplicationMaster appMaster;

    /**
     * Guice supplies the application master and the request context.
     */
    @Inject
    PicoController(ApplicationMaster am, RequestContext ctx) {
        super(ctx);
        this.appMaster = am;
    }

    @Override
    public void index() {
        render(PicoAppPage.class);
    }

    public void importantLogPage() {
        render(PicoRLogPage.class);
    }

    public void accumulatorPage() {
        render(PicoAccumulatorPage.class);
    }

    public void accSnapshotPage() { render(PicoAccSnapshotPage.class); }
}
