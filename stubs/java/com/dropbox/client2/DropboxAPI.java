// Stand-in for the Dropbox SDK 1 (com.dropbox.client2): the account and file calls of the Dropbox
// API v1 for the "dropbox" root, signed with the session's access token.
package com.dropbox.client2;

import com.dropbox.client2.exception.DropboxException;
import com.dropbox.client2.session.WebAuthSession;

import java.io.InputStream;

import org.json.JSONObject;

public class DropboxAPI<SESS_T extends WebAuthSession> {

    private final SESS_T session;

    public static class Account {

        public final String displayName;

        public Account(String displayName) {
            this.displayName = displayName;
        }
    }

    public static class Entry {

        public final String path;

        public Entry(String path) {
            this.path = path;
        }
    }

    public static class DropboxLink {

        public final String url;

        public DropboxLink(String url) {
            this.url = url;
        }
    }

    public DropboxAPI(SESS_T session) {
        this.session = session;
    }

    public SESS_T getSession() {
        return session;
    }

    public Account accountInfo() throws DropboxException {
        JSONObject account = new JSONObject(call("GET", RESTUtility.API_SERVER, "/account/info", null, 0));
        return new Account(account.getString("display_name"));
    }

    /**
     * Puts the stream at the path (from the root of the account's Dropbox), replacing any file
     * there.
     */
    public Entry putFileOverwrite(String path, InputStream is, long length) throws DropboxException {
        JSONObject entry = new JSONObject(call("PUT", RESTUtility.CONTENT_SERVER, "/files_put/dropbox" + path, is, length));
        return new Entry(entry.getString("path"));
    }

    /**
     * A link to the file at the path that anyone can open.
     */
    public DropboxLink share(String path) throws DropboxException {
        JSONObject link = new JSONObject(call("POST", RESTUtility.API_SERVER, "/shares/dropbox" + path, null, 0));
        return new DropboxLink(link.getString("url"));
    }

    private String call(String method, String host, String path, InputStream body, long length)
            throws DropboxException {
        return RESTUtility.request(method, host, path, session.getAppKeyPair(), session.getAccessTokenPair(),
                body, length);
    }
}
