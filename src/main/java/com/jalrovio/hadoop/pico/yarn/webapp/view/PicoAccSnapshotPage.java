/*
 * Builds the snapshot page: the layout takes PicoAccSnapshotBlock as its content, and the title
 * names the job by the YARN application id held by the application master.
 */
package com.jalrovio.hadoop.pico.yarn.webapp.view;

import com.google.inject.Inject;
import com.jalrovio.hadoop.yarn.launcher.ApplicationMaster;

import org.apache.hadoop.yarn.util.StringHelper;
import org.apache.hadoop.yarn.webapp.SubView;
import org.apache.hadoop.yarn.webapp.View;
import org.apache.hadoop.yarn.webapp.hamlet2.Hamlet;
import org.apache.hadoop.yarn.webapp.view.HtmlPage;

public class PicoAccSnapshotPage extends TwoColumnLayout {

    private final ApplicationMaster appMaster;

    @Inject
    PicoAccSnapshotPage(ApplicationMaster am, View.ViewContext ctx) {
        super(ctx);
        appMaster = am;
    }

    @Override
    protected Class<? extends SubView> content() {
        return PicoAccSnapshotBlock.class;
    }

    @Override
    protected void preHead(Hamlet.HTML<HtmlPage.__> html) {
        // Calls the parent head setup before setting the title, which the header block reads for
        // its h1.
        super.preHead(html);

        setTitle(StringHelper.join("Accumulator Snapshots for PICO Job ",
                appMaster.getApplicationId().toString()));
    }
}
