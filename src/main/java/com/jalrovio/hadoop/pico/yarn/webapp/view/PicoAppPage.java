/*
 * Builds the PICO job's overview page: the layout's header, navigation and footer with
 * PicoAppBlock as the body. The head takes its title from the injected ApplicationMaster and turns
 * the containers table into a DataTables table.
 */
package com.jalrovio.hadoop.pico.yarn.webapp.view;

import static org.apache.hadoop.yarn.webapp.view.JQueryUI.DATATABLES;
import static org.apache.hadoop.yarn.webapp.view.JQueryUI.DATATABLES_ID;
import static org.apache.hadoop.yarn.webapp.view.JQueryUI.initID;
import static org.apache.hadoop.yarn.webapp.view.JQueryUI.tableInit;

import com.google.inject.Inject;
import com.jalrovio.hadoop.yarn.launcher.ApplicationMaster;

import org.apache.hadoop.yarn.util.StringHelper;
import org.apache.hadoop.yarn.webapp.SubView;
import org.apache.hadoop.yarn.webapp.View;
import org.apache.hadoop.yarn.webapp.hamlet2.Hamlet;
import org.apache.hadoop.yarn.webapp.view.HtmlPage;

/**
 * Overview page whose body is PicoAppBlock, titled with the application id; the block's
 * containersTableData fills the containers table through DataTables.
 */
public class PicoAppPage extends TwoColumnLayout {

    private final ApplicationMaster appMaster;

    @Inject
    PicoAppPage(ApplicationMaster am, View.ViewContext ctx) {
        super(ctx);
        appMaster = am;
    }

    @Override
    protected Class<? extends SubView> content() {
        return PicoAppBlock.class;
    }

    @Override
    protected void preHead(Hamlet.HTML<HtmlPage.__> html) {
        super.preHead(html);

        // tableInit gives the shared DataTables options without the closing brace. The appended
        // aaData makes the table read its rows from the containersTableData script value, and
        // bDeferRender draws only the rows on screen.
        setTitle(StringHelper.join("PICO Job ", appMaster.getApplicationId().toString()));
        set(DATATABLES_ID, "containers");
        set(initID(DATATABLES, "containers"),
                tableInit().append(", 'aaData': containersTableData, bDeferRender: true}").toString());
    }
}
