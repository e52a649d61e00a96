/*
 * Handles Facebook requests, each answered by one FACEBOOK_ANSWER response that echoes the
 * process, call and action fields. Connect opens the browser sign-in, waits for a token keyed by a
 * random state and then reads the user's name and id. Post sends a video, photos or a plain
 * message as multipart Graph API calls and returns a link built from the first id. Disconnect only
 * opens a browser page. Every Graph answer goes through graph, which turns an "error" object into
 * an IOException, and process maps each exception onto the response before always sending it.
 */
package com.ralrino.terminal.commands;

import com.ralrino.Constant;
import com.ralrino.terminal.Context;
import com.ralrino.tools.HtmlCleaner;

import java.awt.Desktop;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.URI;
import java.net.URLEncoder;
import java.text.MessageFormat;
import java.util.List;
import java.util.UUID;

import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.util.EntityUtils;
import org.apache.log4j.Logger;
import org.json.JSONObject;

public class FacebookCommand extends Command {

    public static final String CONNECT_ACTION = "connect";
    public static final String UPLOAD_ACTION = "post";
    public static final String DISCONNECT_ACTION = "disconnect";

    /**
     * Placed in the sign-in URL built by connect.
     */
    public static final String APP_ID = "YOUR_FACEBOOK_APP_ID";

    /**
     * Every text part of the multipart forms uses this type, so titles and chat keep non-ASCII
     * characters.
     */
    private static final ContentType TEXT = ContentType.create("text/plain", "utf-8");
    private static final Logger LOGGER = Logger.getLogger(FacebookCommand.class);

    public FacebookCommand(Context context) {
        super(context);
    }

    @Override
    public void execute() {}

    @Override
    protected void process(Request request) {
        Response response = say(FACEBOOK_ANSWER);

        try {
            String action = request.getAction();
            response.addFrom(request, Context.PROCESS_ID, Context.CALL_ID, Context.CALL_IDS, Context.ACTION);

            if (CONNECT_ACTION.equals(action)) {
                connect(response);

            } else if (UPLOAD_ACTION.equals(action)) {
                upload(request, response);

            } else if (DISCONNECT_ACTION.equals(action)) {
                // Only opens the page with the token; no field is added to the answer, so the
                // browser handles the rest.
                Desktop.getDesktop().browse(new URI(MessageFormat.format(Constant.FACEBOOK_DISCONNECT_URL,
                        Constant.FACEBOOK_HOST, request.getToken())));
            }

        } catch (FileNotFoundException fne) {
            LOGGER.error(fne);
            response.addError("#error.post.file.not.exist");

        } catch (Throwable e) {
            LOGGER.error("Facebook error", e);
            response.addError(e);

        } finally {
            response.send();
        }
    }

    /**
     * Opens the sign-in dialog with a new state, waits until the app's server has the token for
     * that state and reads the user of the token.
     */
    private void connect(Response response) throws Exception {
        // The random UUID ties this browser sign-in to the token lookup below, so a token fetched
        // for another state is never used here.
        String state = UUID.randomUUID().toString();
        Desktop.getDesktop().browse(new URI(MessageFormat.format(Constant.FACEBOOK_CONNECT_URL,
                Constant.FACEBOOK_HOST, APP_ID, URLEncoder.encode(Constant.FACEBOOK_REDIRECT_URL, "utf-8"), state)));

        // A null token is reported as a connect error, and no user lookup is made.
        String token = waitToken(MessageFormat.format(Constant.FACEBOOK_GET_TOKEN_URL, state));
        if (token == null) {
            response.addError("#error.facebook.connect");
            return;
        }

        // The user call reuses the new token; its name and id are added to the answer together
        // with the token.
        JSONObject user = graph(new HttpGet(MessageFormat.format(Constant.FACEBOOK_USER_URL, token)));
        response.add(Context.TOKEN, token)
                .add(Context.USERNAME, user.getString("name"))
                .add(Context.USER_ID, user.getString("id"));
    }

    /**
     * Posts the video with the title and the chat as its text, then each snapshot; only the chat
     * goes as a message when neither is chosen.
     */
    private void upload(Request request, Response response) throws Exception {
        // Returns an error without posting anything when the request is flagged as an empty
        // upload.
        if (request.isEmptyUpload()) {
            response.addError("#error.facebook.empty");
            return;
        }

        String token = request.getToken();
        String text = HtmlCleaner.getText(request.getUploadChat());
        File media = request.getUploadMedia();
        List<File> snapshots = request.getUploadSnapshots();
        String id = null;

        // With a video chosen, the chat becomes its description and the video's id becomes the
        // link target.
        if (media != null) {
            id = post(Constant.FACEBOOK_UPLOAD_VIDEO_URL, form(token)
                    .addTextBody("title", request.getTitle(), TEXT)
                    .addTextBody("description", text, TEXT)
                    .addBinaryBody("source", media));
        }

        for (File snapshot : snapshots) {
            String photoId = post(Constant.FACEBOOK_UPLOAD_PHOTOS_URL, form(token)
                    .addTextBody("message", media == null ? text : "", TEXT)
                    .addBinaryBody("source", snapshot));
            // Keeps the first id: after a video, photo ids are ignored; with photos alone, the
            // first photo's id is kept.
            id = id == null ? photoId : id;
        }

        // Only with neither video nor snapshots is the chat posted as a plain message.
        if (media == null && snapshots.isEmpty()) {
            id = post(Constant.FACEBOOK_UPLOAD_MESSAGE_URL, form(token).addTextBody("message", text, TEXT));
        }

        response.add(Context.FILE_URL, MessageFormat.format("https://{0}/{1}", Constant.FACEBOOK_HOST, id));
    }

    private MultipartEntityBuilder form(String token) {
        // Every form starts with the access token as a text part; callers append their own parts.
        return MultipartEntityBuilder.create().addTextBody("access_token", token, TEXT);
    }

    private String post(String url, MultipartEntityBuilder form) throws Exception {
        HttpPost post = new HttpPost(url);
        post.setEntity(form.build());
        // Each upload endpoint is read for its "id"; an answer without one throws a JSONException.
        return graph(post).getString("id");
    }

    /**
     * Graph API answer; its error message is thrown.
     */
    private JSONObject graph(HttpUriRequest request) throws Exception {
        // A new client per call, closed in finally even when the answer is an error.
        CloseableHttpClient client = HttpClients.createDefault();
        try {
            JSONObject answer = new JSONObject(EntityUtils.toString(client.execute(request).getEntity(), "utf-8"));
            // The body is parsed whatever the HTTP status, so an error is detected only by its
            // "error" field and thrown with that field's message.
            if (answer.has("error")) {
                throw new IOException(answer.getJSONObject("error").getString("message"));
            }
            return answer;
        } finally {
            client.close();
        }
    }
}
