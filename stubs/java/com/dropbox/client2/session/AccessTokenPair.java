// Stand-in for the Dropbox SDK 1 (com.dropbox.client2): the OAuth 1 token that lets an app reach
// an account.
package com.dropbox.client2.session;

public class AccessTokenPair extends TokenPair {

    public AccessTokenPair(String key, String secret) {
        super(key, secret);
    }
}
