/*
 * Draws the page header: the logged-in user when the request has one, the logo from the static
 * path, and an h1 holding the page's title value, which each page sets with setTitle.
 */
package com.jalrovio.hadoop.pico.yarn.webapp.view;

import com.google.inject.Inject;

import org.apache.hadoop.yarn.webapp.View;
import org.apache.hadoop.yarn.webapp.hamlet2.Hamlet;
import org.apache.hadoop.yarn.webapp.view.HtmlBlock;

public class HeaderBlock extends HtmlBlock {

    @Inject
    HeaderBlock(View.ViewContext ctx) {
        super(ctx);
    }

    @Override
    protected void render(Block html) {
        // Stays empty for anonymous requests, so the user div renders blank.
        String loggedIn = "";
        if (request().getRemoteUser() != null) {
            loggedIn = "Logged in as: " + request().getRemoteUser();
        }
        html.
                div("#header.ui-widget").
                div("#user").
                __(loggedIn).
                __().
                div("#logo").
                img(root_url("static", "pico_logo.jpg")).
                __().
                h1($("title")).
                __();
    }
}
