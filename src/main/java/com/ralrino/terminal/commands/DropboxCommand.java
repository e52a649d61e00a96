/*
 * Handles Dropbox requests on the request's own thread. A connect opens the sign-in page in the
 * browser and keeps the session; a later save-keypair turns that session into an access token and
 * an account name. A post uploads a recording's comment, media and snapshots into a folder named
 * after the file. One reply is sent per request, from finally, with errors added as message keys.
 */
package com.ralrino.terminal.commands;

import com.dropbox.client2.exception.DropboxException;
import com.dropbox.client2.exception.DropboxUnlinkedException;
import com.dropbox.client2.session.AccessTokenPair;
import com.dropbox.client2.session.WebAuthSession;
import com.ralrino.Constant;
import com.ralrino.dropbox.DropboxProcessor;
import com.ralrino.terminal.Context;

import java.awt.Desktop;
import java.io.File;
import java.io.FileNotFoundException;
import java.net.URI;

import org.apache.commons.io.FilenameUtils;
import org.apache.http.conn.ConnectionPoolTimeoutException;
import org.apache.log4j.Logger;

public class DropboxCommand extends Command {

    public static final String CONNECT_ACTION = "connect";
    public static final String UPLOAD_ACTION = "post";
    public static final String SAVE_KEYPAIR_ACTION = "save-keypair";

    /**
     * One processor serves all requests: connect and save-keypair use it to build and finish the
     * session, and a post sets the token from the request before uploading.
     */
    private DropboxProcessor processor = new DropboxProcessor();

    /**
     * Set by connect and read by save-keypair. It stays null until a connect has run on this
     * instance, and saving with no session fails as unlinked.
     */
    private WebAuthSession.WebAuthInfo session;
    private static final Logger LOGGER = Logger.getLogger(DropboxCommand.class);

    public DropboxCommand(Context context) {
        super(context);
    }

    @Override
    public void execute() {}

    @Override
    public void process(Request request) {
        Response response = say(DROPBOX_ANSWER);

        try {
            String action = request.getAction();
            // Copies the ids and the action back so the reply can be matched to its request.
            response.addFrom(request, Context.PROCESS_ID, Context.CALL_ID, Context.CALL_IDS, Context.ACTION);

            // Reachability is checked first. When the host cannot be reached, no action runs and
            // only the connect error is sent. An action that matches none of the branches gets a
            // reply with no error.
            if (!isReachable(Constant.DROPBOX_HOST)) {
                response.addError("#error.dropbox.connect");

            } else if (CONNECT_ACTION.equals(action)) {
                session = processor.createSession();
                Desktop.getDesktop().browse(new URI(this.session.url));

            } else if (UPLOAD_ACTION.equals(action)) {
                upload(request, response);

            } else if (SAVE_KEYPAIR_ACTION.equals(action)) {
                saveToken(response);
            }

        } catch (DropboxUnlinkedException de) {
            LOGGER.error("Dropbox is unlinked", de);
            response.addError("#error.dropbox.connect");

        } catch (ConnectionPoolTimeoutException e) {
            LOGGER.error("Dropbox connection timeout", e);
            response.addError("#error.dropbox.connect");

        } catch (FileNotFoundException fne) {
            LOGGER.error(fne);
            response.addError("#error.post.file.not.exist");

        } catch (Throwable e) {
            LOGGER.error("Dropbox error", e);
            response.addError(e);

        } finally {
            response.send();
        }
    }

    private void upload(Request request, Response response) throws Exception {
        // The folder is the file's name with its extension removed, unless the path is a
        // directory. For example, talk.mp4 uploads into the folder talk.
        String folder = request.getFile().getName();
        String comment = request.getUploadChat();
        File media = request.getUploadMedia();

        // The token is read from the request on each post, not from the session kept by connect.
        processor.setAccessToken(request.getKey(), request.getValue());

        if (!request.getFile().isDirectory()) {
            folder = FilenameUtils.removeExtension(folder);
        }
        processor.uploadText(folder, comment);

        // Only the media upload's result is returned as the file link; the results of the snapshot
        // uploads are not kept.
        response.add(Context.FILE_URL, processor.uploadFile(folder, media));

        for (File snapshot : request.getUploadSnapshots()) {
            processor.uploadFile(folder, snapshot);
        }

        // This is checked after the uploads have run, so the empty error is added to whatever was
        // already sent.
        if (request.isEmptyUpload()) {
            response.addError("#error.dropbox.empty");
        }
    }

    private void saveToken(Response response)
            throws DropboxException {
        if (session == null) {
            throw new DropboxUnlinkedException();
        }

        // The key, the secret and the account name from this step go back in the reply.
        AccessTokenPair token = processor.getAccessToken(session);
        String displayName = processor.getAccountDisplayName();

        response.add(Context.KEY, token.key)
                .add(Context.VALUE, token.secret)
                .add(Context.ACCOUNT_NAME, displayName);
    }
}
