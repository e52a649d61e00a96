/*
 * Handles YouTube requests, each answered by one YOUTUBE_ANSWER response that echoes the process,
 * call and action fields. Connect runs a browser sign-in whose code comes back to a one-off
 * loopback HTTP server, trades the code for an access token and reads the channel title. Post
 * checks the host, then uploads a video record as a multipart request. Both go through call, which
 * accepts only a 200 answer, and process maps each exception onto the response before always
 * sending it.
 */
package com.ralrino.terminal.commands;

import com.ralrino.Constant;
import com.ralrino.terminal.Context;
import com.ralrino.tools.HtmlCleaner;
import com.sun.net.httpserver.HttpServer;

import java.awt.Desktop;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.apache.log4j.Logger;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Connects a YouTube channel (Google sign-in in the browser, the code comes back to a loopback
 * port) and uploads video records to it.
 */
public class YouTubeCommand extends Command {

    public static final String CONNECT_ACTION = "connect";
    public static final String UPLOAD_ACTION = "post";

    public static final String CLIENT_ID = "YOUR_CLIENT_ID";
    public static final String CLIENT_SECRET = "YOUR_CLIENT_SECRET";

    private static final String TOKEN_URL = "https://accounts.google.com/o/oauth2/token";
    private static final String CHANNELS_URL = "https://www.googleapis.com/youtube/v3/channels?part=snippet&mine=true";
    private static final String UPLOAD_URL =
            "https://www.googleapis.com/upload/youtube/v3/videos?part=snippet&uploadType=multipart";
    private static final String WATCH_URL = "https://www.youtube.com/watch?v={0}";
    private static final String REDIRECT_URL = "http://localhost:{0,number,#}/oauth2callback";
    private static final String CALLBACK_PATH = "/oauth2callback";
    /**
     * How long connect waits for the user to sign in.
     */
    private static final long SIGN_IN_TIMEOUT = TimeUnit.MINUTES.toSeconds(5);

    private static final Logger LOGGER = Logger.getLogger(YouTubeCommand.class);

    public YouTubeCommand(Context context) {
        super(context);
    }

    @Override
    public void execute() {}

    @Override
    protected void process(Request request) {
        Response response = say(YOUTUBE_ANSWER);

        try {
            String action = request.getAction();
            response.addFrom(request, Context.PROCESS_ID, Context.CALL_ID, Context.CALL_IDS, Context.ACTION);

            // Connect runs without the reachability check; only post is guarded by it.
            if (CONNECT_ACTION.equals(action)) {
                connect(response);

            } else if (UPLOAD_ACTION.equals(action)) {
                if (!isReachable(Constant.YOUTUBE_HOST)) {
                    response.addError("#error.youtube.connect");
                } else {
                    upload(request, response);
                }
            }

        } catch (FileNotFoundException fne) {
            LOGGER.error(fne);
            response.addError("#error.post.file.not.exist");

        } catch (Throwable e) {
            LOGGER.error("YouTube error", e);
            response.addError(e);

        } finally {
            response.send();
        }
    }

    /**
     * Opens Google's consent page in the browser, takes the code it sends back to a loopback port
     * once, trades it for tokens and reads the channel's name.
     */
    private void connect(Response response) throws Exception {
        // Capacity one: offer never blocks, so a repeated callback cannot hang the server thread,
        // and only the first code is kept.
        final BlockingQueue<String> codes = new ArrayBlockingQueue<String>(1);
        // Port 0 lets the system choose a free port on the loopback address; the chosen port is
        // read back below.
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext(CALLBACK_PATH, exchange -> {
            String query = exchange.getRequestURI().getQuery();
            String code = "";
            // Takes the value of the last "code=" parameter as it stands; a callback without one
            // queues "", which connect treats as a failure.
            for (String param : (query != null ? query : "").split("&")) {
                if (param.startsWith("code=")) {
                    code = param.substring("code=".length());
                }
            }
            // The browser gets a plain closing page before the code is queued.
            byte[] page = "<html><body>You may close this window now.</body></html>".getBytes("UTF-8");
            exchange.sendResponseHeaders(HttpStatus.SC_OK, page.length);
            OutputStream out = exchange.getResponseBody();
            out.write(page);
            out.close();
            // Queued only after the page is written, so the browser's answer does not wait for the
            // token exchange.
            codes.offer(code);
        });
        // Started before the browser opens, so the callback cannot arrive before the server
        // listens.
        server.start();

        try {
            int port = server.getAddress().getPort();
            Desktop.getDesktop().browse(new URI(MessageFormat.format(Constant.YOUTUBE_CONNECT_URL, CLIENT_ID, port)));

            // Waits up to SIGN_IN_TIMEOUT (300 seconds); null means no callback arrived in time.
            String code = codes.poll(SIGN_IN_TIMEOUT, TimeUnit.SECONDS);
            if (code == null || code.isEmpty()) {
                // The message is the error key, which process adds to the response through the
                // Throwable branch.
                throw new IOException("#error.youtube.connect");
            }

            List<NameValuePair> params = new ArrayList<NameValuePair>();
            params.add(new BasicNameValuePair("code", code));
            params.add(new BasicNameValuePair("client_id", CLIENT_ID));
            params.add(new BasicNameValuePair("client_secret", CLIENT_SECRET));
            // Rebuilt with the same port, since the token endpoint compares it with the redirect
            // used at sign-in.
            params.add(new BasicNameValuePair("redirect_uri", MessageFormat.format(REDIRECT_URL, port)));
            params.add(new BasicNameValuePair("grant_type", "authorization_code"));
            HttpPost post = new HttpPost(TOKEN_URL);
            post.setEntity(new UrlEncodedFormEntity(params, "UTF-8"));
            // Only the access token is kept; the rest of the token answer is not used.
            String token = call(post).getString("access_token");

            HttpGet get = new HttpGet(CHANNELS_URL);
            get.setHeader("Authorization", "Bearer " + token);
            // Takes the title of the first channel in the list; an answer with no items throws a
            // JSONException.
            String userName = call(get).getJSONArray("items").getJSONObject(0)
                    .getJSONObject("snippet").getString("title");

            response.add(Context.TOKEN, token).add(Context.USERNAME, userName);
        } finally {
            // Stops the server immediately on every path, including a timeout or a failed
            // exchange.
            server.stop(0);
        }
    }

    /**
     * Uploads the video of a Video record with its title and the chat as description.
     */
    private void upload(Request request, Response response) throws Exception {
        // Only video records can be uploaded; any other type returns an error and sends nothing.
        if (!Context.VIDEO_TYPE.equals(request.getType())) {
            response.addError("#error.youtube.video");
            return;
        }

        File video = request.getFile();
        // Checked before building the request, so a missing file reaches process as
        // FileNotFoundException and gets the file error key.
        if (!video.exists()) {
            throw new FileNotFoundException(video.getPath());
        }

        JSONObject snippet = new JSONObject()
                .put("title", request.getTitle())
                .put("description", HtmlCleaner.getText(request.getUploadChat()));
        // The metadata wraps the title and the plain-text chat in a snippet object, matching the
        // "part=snippet" in the upload URL.
        JSONObject metadata = new JSONObject().put("snippet", snippet);

        HttpPost post = new HttpPost(UPLOAD_URL);
        post.setHeader("Authorization", "Bearer " + request.getToken());
        // A multipart/related body: the JSON metadata part first, then the video file with the
        // configured MIME type.
        post.setEntity(MultipartEntityBuilder.create()
                .setMimeSubtype("related")
                .addPart("metadata", new StringBody(metadata.toString(), ContentType.APPLICATION_JSON))
                .addPart("video", new FileBody(video, ContentType.create(Constant.VIDEO_MIME_TYPE)))
                .build());

        response.add(Context.FILE_URL, MessageFormat.format(WATCH_URL, call(post).getString("id")));
    }

    /**
     * Sends the request and reads the JSON answer; any other status than 200 is an error.
     */
    private JSONObject call(HttpUriRequest request) throws IOException, JSONException {
        // createSystem builds a client configured from system properties; it is closed in finally
        // after every call.
        CloseableHttpClient client = HttpClients.createSystem();
        try {
            CloseableHttpResponse answer = client.execute(request);
            // The body is read before the status check, so an error answer's text ends up in the
            // exception message.
            String body = EntityUtils.toString(answer.getEntity(), "UTF-8");

            // Anything but 200 throws, for example a 401 becomes an IOException carrying the
            // status line and the body.
            if (answer.getStatusLine().getStatusCode() != HttpStatus.SC_OK) {
                throw new IOException(answer.getStatusLine() + " " + body);
            }
            return new JSONObject(body);
        } finally {
            client.close();
        }
    }
}
