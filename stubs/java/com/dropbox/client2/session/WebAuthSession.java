// Stand-in for the Dropbox SDK 1 (com.dropbox.client2): the web authorisation of an app. A request
// token is fetched, the person allows it on the page at WebAuthInfo.url, and it is then traded for
// the access token that the session signs its calls with.
package com.dropbox.client2.session;

import com.dropbox.client2.RESTUtility;
import com.dropbox.client2.exception.DropboxException;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.Map;

public class WebAuthSession {

    private final AppKeyPair appKeyPair;
    private AccessTokenPair accessTokenPair;

    public static class WebAuthInfo {

        public final String url;
        public final RequestTokenPair requestTokenPair;

        public WebAuthInfo(String url, RequestTokenPair requestTokenPair) {
            this.url = url;
            this.requestTokenPair = requestTokenPair;
        }
    }

    public WebAuthSession(AppKeyPair appKeyPair) {
        this.appKeyPair = appKeyPair;
    }

    public AppKeyPair getAppKeyPair() {
        return appKeyPair;
    }

    public AccessTokenPair getAccessTokenPair() {
        return accessTokenPair;
    }

    public void setAccessTokenPair(AccessTokenPair accessTokenPair) {
        this.accessTokenPair = accessTokenPair;
    }

    public WebAuthInfo getAuthInfo() throws DropboxException {
        Map<String, String> token = RESTUtility.parseAsQueryString(RESTUtility.request("POST",
                RESTUtility.API_SERVER, "/oauth/request_token", appKeyPair, null, null, 0));
        RequestTokenPair requestTokenPair = new RequestTokenPair(token.get("oauth_token"),
                token.get("oauth_token_secret"));
        try {
            URI url = new URI("https", RESTUtility.WEB_SERVER, "/1/oauth/authorize",
                    "oauth_token=" + requestTokenPair.key, null);
            return new WebAuthInfo(url.toASCIIString(), requestTokenPair);
        } catch (URISyntaxException e) {
            throw new DropboxException(e);
        }
    }

    /**
     * Trades the allowed request token for the access token, kept in this session. Before the
     * person allowed access this throws DropboxUnlinkedException.
     */
    public void retrieveWebAccessToken(RequestTokenPair requestTokenPair) throws DropboxException {
        Map<String, String> token = RESTUtility.parseAsQueryString(RESTUtility.request("POST",
                RESTUtility.API_SERVER, "/oauth/access_token", appKeyPair, requestTokenPair, null, 0));
        accessTokenPair = new AccessTokenPair(token.get("oauth_token"), token.get("oauth_token_secret"));
    }
}
