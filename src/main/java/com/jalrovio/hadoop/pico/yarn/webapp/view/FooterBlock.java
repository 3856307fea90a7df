/*
 * Renders no markup, so pages using it get an empty footer.
 */
package com.jalrovio.hadoop.pico.yarn.webapp.view;

import org.apache.hadoop.yarn.webapp.view.HtmlBlock;

public class FooterBlock extends HtmlBlock {

    @Override
    protected void render(Block html) {
    }
}
