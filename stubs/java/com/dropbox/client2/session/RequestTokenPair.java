// Stand-in for the Dropbox SDK 1 (com.dropbox.client2): the OAuth 1 token that a person allows on
// the authorisation page, traded for an access token.
package com.dropbox.client2.session;

public class RequestTokenPair extends TokenPair {

    public RequestTokenPair(String key, String secret) {
        super(key, secret);
    }
}
