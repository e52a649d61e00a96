// Stand-in for the Dropbox SDK 1 (com.dropbox.client2): the web authorisation of an app.
package com.dropbox.client2.session;

public class WebAuthSession {

    public static class WebAuthInfo {

        public final String url;

        public WebAuthInfo(String url) {
            this.url = url;
        }
    }
}
