package com.ralrino.dropbox;

import com.dropbox.client2.DropboxAPI;
import com.dropbox.client2.exception.DropboxException;
import com.dropbox.client2.session.AccessTokenPair;
import com.dropbox.client2.session.AppKeyPair;
import com.dropbox.client2.session.WebAuthSession;
import com.ralrino.Constant;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.text.MessageFormat;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

/**
 * Links the app to a Dropbox account through the web authorisation and puts the parts of a record
 * in a folder named after it.
 */
public class DropboxProcessor {

    public static final String APP_KEY = "YOUR_APP_KEY";
    public static final String APP_SECRET = "YOUR_APP_SECRET";
    private DropboxAPI<WebAuthSession> api = new DropboxAPI<WebAuthSession>(
            new WebAuthSession(new AppKeyPair(APP_KEY, APP_SECRET)));
    private static final Logger LOGGER = Logger.getLogger(DropboxProcessor.class);

    /**
     * The url of the answer is the page where the person allows access.
     */
    public WebAuthSession.WebAuthInfo createSession() throws DropboxException {
        LOGGER.info("Creating dropbox session");
        return api.getSession().getAuthInfo();
    }

    /**
     * Throws DropboxUnlinkedException until the person allowed access on the session's page.
     */
    public AccessTokenPair getAccessToken(WebAuthSession.WebAuthInfo session) throws DropboxException {
        api.getSession().retrieveWebAccessToken(session.requestTokenPair);
        return api.getSession().getAccessTokenPair();
    }

    public String getAccountDisplayName() throws DropboxException {
        return api.accountInfo().displayName;
    }

    public void setAccessToken(String key, String secret) {
        api.getSession().setAccessTokenPair(new AccessTokenPair(key, secret));
    }

    /**
     * Puts the chat as an HTML page named after the folder; an empty chat puts nothing.
     */
    public void uploadText(String folder, String comment) throws DropboxException {
        if (StringUtils.isBlank(comment)) {
            return;
        }
        byte[] page = MessageFormat.format(Constant.DROPBOX_HTML_TEMPLATE, comment).getBytes(StandardCharsets.UTF_8);
        String path = MessageFormat.format(Constant.DROPBOX_FILE_PATH, folder, folder + ".html");

        LOGGER.info(MessageFormat.format("Uploading chat to dropbox: {0}", path));
        api.putFileOverwrite(path, new ByteArrayInputStream(page), page.length);
    }

    /**
     * Puts the file in the folder and answers its shared link, or null for no file. A missing file
     * throws FileNotFoundException.
     */
    public String uploadFile(String folder, File file) throws DropboxException, IOException {
        if (file == null) {
            return null;
        }
        String path = MessageFormat.format(Constant.DROPBOX_FILE_PATH, folder, file.getName());

        LOGGER.info(MessageFormat.format("Uploading file to dropbox: {0}, size: {1}", path, file.length()));
        InputStream in = new FileInputStream(file);
        try {
            DropboxAPI.Entry entry = api.putFileOverwrite(path, in, file.length());
            return api.share(entry.path).url;
        } finally {
            in.close();
        }
    }
}
