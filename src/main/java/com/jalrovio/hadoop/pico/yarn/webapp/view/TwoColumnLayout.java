package com.jalrovio.hadoop.pico.yarn.webapp.view;

import org.apache.hadoop.yarn.webapp.SubView;
import org.apache.hadoop.yarn.webapp.View;

/**
 * Hadoop's two-column page (JQueryUI in the head) with this package's header, navigation and
 * footer blocks around the content. Hadoop's layout reaches the request's ViewContext through its
 * injector, so the one the pages hand in is the same.
 */
public class TwoColumnLayout extends org.apache.hadoop.yarn.webapp.view.TwoColumnLayout {

    protected TwoColumnLayout(View.ViewContext ctx) {
        super();
    }

    @Override
    protected Class<? extends SubView> header() {
        // These three blocks replace Hadoop's defaults. Each page supplies only the content block.
        return HeaderBlock.class;
    }

    @Override
    protected Class<? extends SubView> nav() {
        return NavBlock.class;
    }

    @Override
    protected Class<? extends SubView> footer() {
        return FooterBlock.class;
    }
}
