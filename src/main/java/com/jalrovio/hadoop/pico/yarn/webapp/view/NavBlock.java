/*
 * Renders no markup, so pages using it get an empty navigation area.
 */
package com.jalrovio.hadoop.pico.yarn.webapp.view;

import org.apache.hadoop.yarn.webapp.view.HtmlBlock;

public class NavBlock extends HtmlBlock {
    @Override
    protected void render(Block html) {

    }
}
