package com.ralrino.dropbox;

import com.dropbox.client2.exception.DropboxException;
import com.dropbox.client2.exception.DropboxUnlinkedException;
import com.dropbox.client2.session.AccessTokenPair;
import com.dropbox.client2.session.WebAuthSession;

import java.io.File;

/**
 * Posts records to Dropbox.
 */
public class DropboxProcessor {

    public WebAuthSession.WebAuthInfo createSession() throws DropboxException {
        throw new DropboxUnlinkedException();
    }

    public AccessTokenPair getAccessToken(WebAuthSession.WebAuthInfo session) throws DropboxException {
        throw new DropboxUnlinkedException();
    }

    public String getAccountDisplayName() throws DropboxException {
        throw new DropboxUnlinkedException();
    }

    public void setAccessToken(String key, String secret) {
    }

    public void uploadText(String folder, String comment) throws DropboxException {
        throw new DropboxUnlinkedException();
    }

    public String uploadFile(String folder, File file) throws DropboxException {
        throw new DropboxUnlinkedException();
    }
}
