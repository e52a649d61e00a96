/*
 * Base class for the terminal's commands: it holds the shared context, the command names and reply
 * texts, and helpers for replying, for encoding text and for HTTP checks. A command runs either
 * through the no-argument execute, which each subclass defines, or through execute(Request), which
 * hands the request to process on a new thread so the caller does not wait. A reply is built as a
 * Response and goes out when it is sent; sayError puts the error tag in front of the text.
 */
package com.ralrino.terminal.commands;

import com.ralrino.terminal.Context;

import java.net.URL;
import java.net.URLDecoder;
import java.net.URLEncoder;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.lang.StringUtils;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.util.EntityUtils;
import org.apache.log4j.Logger;

public abstract class Command {
    /**
     * These names are matched against incoming command strings by the factory; SETTING_COMMAND is
     * matched as a prefix, the rest exactly.
     */
    public static final String START = "start";
    public static final String STOP = "stop";
    public static final String STATUS = "status";
    public static final String VIDEO = "video";
    public static final String AUDIO = "audio";
    public static final String EXIT = "exit";
    public static final String EVERNOTE = "evernote";
    public static final String DROPBOX = "dropbox";
    public static final String SETTING_COMMAND = "setting";
    public static final String AUTO_START_COMMAND = "auto_start";
    public static final String EMAIL = "email";
    public static final String FACEBOOK = "facebook";
    public static final String HANGOUTS = "hangouts";
    public static final String SKYPE = "skype";
    public static final String YOUTUBE = "youtube";
    public static final String LICENSE = "license";
    public static final String SNAPSHOT = "snapshot";
    public static final String DELETE = "delete";
    public static final String EDITOR = "editor";

    public static final String EVERNOTE_ANSWER = "[ok]: evernote";
    public static final String DROPBOX_ANSWER = "[ok]: dropbox";
    public static final String EMAIL_ANSWER = "[ok]: email";
    public static final String FACEBOOK_ANSWER = "[ok] facebook";
    public static final String HANGOUTS_ANSWER = "[ok] hangouts";
    public static final String SKYPE_ANSWER = "[ok] skype";
    public static final String YOUTUBE_ANSWER = "[ok] youtube";
    public static final String LICENSE_ANSWER = "[ok]: license";
    public static final String SNAPSHOT_ANSWER = "[ok]: snapshot";
    public static final String EDITOR_ANSWER = "[ok]: editor";

    /**
     * The factory also matches these two texts as incoming command names, and uses them to set the
     * call status.
     */
    public static final String STARTED_CALL = "[ok]: started call";

    public static final String STOPPED_CALL = "[ok]: stopped call";
    public static final String START_AUTO = "[ok]: autostart!";

    public static final String STARTED_RECORDING = "[ok]: started recording!";
    public static final String STOPPED_RECORDING = "[ok]: stopped recording!";

    public static final String BYE = "[ok]: bye!";

    public static final String INFO = "[ok]: info";
    public static final String READY_ACCEPT = "[ok]: ready accept";

    public static final String NOT_ALLOWED = "not allowed!";

    public static final String UNKNOWN_COMMAND = "unknown command!";

    public static final String VIDEO_CRASHED = "video crashed";
    public static final String RATIO_CHANGED = "ratio changed";

    /**
     * How long a connect waits for the app's server to get a token after the sign-in page was
     * opened, and how often it asks.
     */
    public static final long TOKEN_WAIT_TIME = 60 * 1000;
    /**
     * A connect sleeps one interval before each ask, so these values allow about sixty asks before
     * it gives up.
     */
    public static final long TOKEN_CHECK_INTERVAL = 1000;

    private static final Logger LOGGER = Logger.getLogger(Command.class);

    /**
     * Every command the factory builds gets the same context, so a flag changed by one command is
     * seen by all the others.
     */
    protected Context context;


    public Context getContext() {
        return context;
    }

    public Command(Context context) {
        this.context = context;
    }

    public abstract void execute();

    /**
     * Returns at once while process runs on its own thread, so replies and errors come from that
     * thread. Two requests to the same command instance can run at the same time.
     */
    public void execute(final Request request) {
        new Thread() {
            @Override
            public void run() {
                process(request);
            }
        }.start();
    }

    /**
     * Does nothing unless a subclass overrides it, so a request sent to such a command gets no
     * reply.
     */
    protected void process(Request request) {}

    /**
     * Percent-encodes the text as UTF-8, turns the plus signs used for spaces into %20, then
     * Base64-encodes the result and strips newlines. For example, "a b" becomes "a%20b" before the
     * Base64 step. On failure it logs the error and returns the text as far as it got.
     */
    public static String encode(String text) {
        String encodedText = text;
        try {
            encodedText = URLEncoder.encode(encodedText, "utf-8");
            // URLEncoder writes a space as a plus sign and a real plus sign as %2B, so this step
            // changes only the spaces.
            encodedText = encodedText.replace("+", "%20");

            encodedText = Base64.encodeBase64String(encodedText.getBytes());
            // Removes any line breaks so the encoded text stays on one line.
            encodedText = encodedText.replaceAll("\n", "");
        } catch (Exception e) {
            LOGGER.error("Encoding error", e);
        }
        return encodedText;
    }

    /**
     * Reverses encode: Base64-decodes, then URL-decodes as UTF-8. Null or blank text is returned
     * unchanged. On failure the text is returned as far as it got.
     */
    public static String decode(String text) {
        String decodedText = text;
        try {
            if (StringUtils.isNotBlank(decodedText)) {
                // The bytes are read with the platform charset; text made by encode is plain ASCII
                // at this stage, so this loses nothing.
                decodedText = new String(Base64.decodeBase64(decodedText));
                decodedText = URLDecoder.decode(decodedText, "utf-8");
            }
        } catch (Exception e) {
            LOGGER.error("Decoding error", e);
        }
        return decodedText;
    }

    /**
     * Only builds the response; nothing goes out until send is called on it.
     */
    protected Response say(String message) {
        return new Response(message);
    }

    protected void sayOk(String response) {
        say(response).send();
    }

    protected void sayError(String response) {
        say("[error]: " + response).send();
    }

    /**
     * @return the answer's text, or null when the address doesn't answer OK
     */
    protected static String getText(String url) throws Exception {
        // Opens a fresh client on each call and closes it in finally. The body is read in full
        // even when the status is not OK, and an OK body is returned trimmed.
        CloseableHttpClient client = HttpClients.createDefault();
        try {
            HttpResponse answer = client.execute(new HttpGet(url));
            String text = EntityUtils.toString(answer.getEntity(), "utf-8");
            return answer.getStatusLine().getStatusCode() == HttpStatus.SC_OK ? text.trim() : null;
        } finally {
            client.close();
        }
    }

    /**
     * Asks the app's server for the token until it hands one or the wait is over.
     *
     * @return token or null
     */
    protected static String waitToken(String url) throws Exception {
        // Sleeps before each ask, so the first check comes one interval after the call. An answer
        // that is not OK counts as no token. An exception from getText ends the wait at once and
        // passes up to the caller.
        long end = System.currentTimeMillis() + TOKEN_WAIT_TIME;
        String token = null;

        while (token == null && System.currentTimeMillis() < end) {
            Thread.sleep(TOKEN_CHECK_INTERVAL);
            token = getText(url);
        }
        return token;
    }

    /**
     * Treats a host as reachable when fetching its root over HTTP, or failing that over HTTPS,
     * throws nothing. The host is given without a scheme. Each failed attempt is logged, so an
     * unreachable host logs two errors.
     */
    protected boolean isReachable(String host) {
        boolean isReachable = false;
        try {
            new URL("http://" + host).openConnection().getContent();
            isReachable = true;
        } catch (Exception e) {
            LOGGER.error("URL is not reachable with HTTP protocol", e);
        }

        if (!isReachable) {
            try {
                new URL("https://" + host).openConnection().getContent();
                isReachable = true;
            } catch (Exception e) {
                LOGGER.error("URL is not reachable with HTTPS protocol", e);
            }
        }
        return isReachable;
    }
}
