/*
 * Holds application-wide constants: file naming and MIME values, thread names, the monthly
 * recording cap, and URL and markup templates for cloud and social services. Several values come
 * from a manifest whose boolean main attribute marks it as the application's own, and get loads
 * that manifest lazily during static initialization. Server-dependent URLs are built once at class
 * load from the manifest's server host and app name. Some of them keep a literal {0} to be filled
 * by a later format call. The visible screen bounds are also captured once at load.
 */
package com.ralrino;

import java.awt.GraphicsEnvironment;
import java.awt.Rectangle;
import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.text.DateFormat;
import java.text.MessageFormat;
import java.text.SimpleDateFormat;
import java.util.Enumeration;
import java.util.jar.Manifest;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Level;

public class Constant {

    /**
     * Manifest chosen by loadManifest; it stays null until a flagged manifest is found, and get
     * treats null as the signal to search again.
     */
    private static Manifest manifest;

    /**
     * Scans every META-INF/MANIFEST.MF visible to this class loader and keeps one whose flag
     * attribute parses as true. When several qualify, the last one enumerated wins, because each
     * match overwrites the field. An IOException on the lookup leaves resources null and returns
     * with no manifest; an IOException on a single manifest skips just that entry.
     */
    private static void loadManifest() {

        Enumeration<URL> resources = null;

        try {
            resources = Constant.class.getClassLoader()
                    .getResources("META-INF/MANIFEST.MF");
        } catch (IOException e) {
            e.printStackTrace();
        }

        if (resources == null) {
            return;
        }

        while (resources.hasMoreElements()) {
            // This local shadows the static field, so only the explicit Constant.manifest
            // assignment publishes a match.
            Manifest manifest;

            try {
                manifest = new Manifest(resources.nextElement().openStream());
                String isManifest = manifest.getMainAttributes().getValue(
                        "Callnote-Manifest");
                // isNotBlank guards parseBoolean, and parseBoolean accepts only "true" in any
                // letter case, so any other value leaves the manifest unselected.
                if (StringUtils.isNotBlank(isManifest)
                        && Boolean.parseBoolean(isManifest)) {
                    Constant.manifest = manifest;
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Returns a main attribute of the selected manifest, or null when no manifest was found or the
     * key is absent. Because a miss leaves the field null, each call repeats the classpath scan
     * until a manifest is found.
     */
    private static String get(String key) {

        if (manifest == null) {
            loadManifest();
        }
        if (manifest != null) {
            return manifest.getMainAttributes().getValue(key);
        } else {
            return null;
        }
    }

    /**
     * Read during class initialization; every server URL below is derived from this and
     * SERVER_APP_NAME, so both must stay declared above those fields.
     */
    public static final String SERVER_HOST = get("Callnote-Server-URL");

    public static final String SERVER_APP_NAME = get("Callnote-Server-App-Name");

    public static String APP_NAME = "Callnote";

    /**
     * The key is built from APP_NAME, which works only because static fields initialize in textual
     * order and APP_NAME is declared first.
     */
    public static String APP_VERSION = get(APP_NAME + "-Version");

    public static final String LOGGER_PATTERN = "%d{HH:mm:ss,SSS} [%t][%l] %p - %m%n";

    public static final String LOGGER_SIZE = "10MB";

    public static final Level LOGGER_LEVEL = Level.DEBUG;

    public static final String CALL_IS_RECORDING = "Your current call is recorded with Callnote.";

    /**
     * Uses dots in the time part so the text can go into file names, since colons are not allowed
     * in Windows file names; TITLE_TIMESTAMP keeps colons and drops seconds.
     */
    public static final DateFormat FILENAME_TIMESTAMP = new SimpleDateFormat("yyyy.MM.dd HH.mm.ss");

    public static final DateFormat TITLE_TIMESTAMP = new SimpleDateFormat("yyyy.MM.dd HH:mm");

    /**
     * Its {0} receives the FILENAME_TIMESTAMP text in FileHelper.getRecordFilePath.
     */
    public static final String FILENAME_PATTERN = "Call {0}";

    public static final String AUDIO_MIME_TYPE = "audio/mpeg";

    public static final String VIDEO_MIME_TYPE = "video/mp4";

    public static final String IMAGE_MIME_TYPE = "image/jpeg";

    public static final String SNAPSHOT_FILE_EXTENSION = ".jpg";

    public static final String AUDIO_FILE_EXTENSION = ".mp3";

    public static final String LOG_FILE_EXTENSION = ".log";

    public static final String VIDEO_FILE_EXTENSION = ".mp4";
    
    public static final String DOC_FILE_EXTENSION = ".doc";  
    
    public static final String EMAIL_FILE_EXTENSION = ".eml";

    public static final String SYSTEM_LOG_FILE_NAME = "system.log";

    public static final String DROPBOX_HOST = "dropbox.com";

    public static final String DROPBOX_FILE_PATH = "/{0}/{1}";

    /**
     * Complete XHTML page in UTF-8 whose body is the single {0} placeholder.
     */
    public static final String DROPBOX_HTML_TEMPLATE =
            "<!DOCTYPE html PUBLIC \"-//W3C//DTD XHTML 1.0 Strict//EN\" \"http://www.w3.org/TR/xhtml1/DTD/xhtml1-strict.dtd\">" +
                    "<html xmlns=\"http://www.w3.org/1999/xhtml\">" +
                    "<head>" +
                    "<meta http-equiv=\"Content-Type\" content=\"text/html; charset=UTF-8\"/>" +
                    "</head>" +
                    "<body>{0}</body>" +
                    "</html>";

    public static final String EVERNOTE_HOST = "www.evernote.com";

    /**
     * Formatted once at load, with EVERNOTE_HOST filling {0}.
     */
    public static final String EVERNOTE_STORE_URL = MessageFormat.format("https://{0}/edam/user", EVERNOTE_HOST);

    public static final String EVERNOTE_COMPANY_NAME = "Examplesoft/Callnote ";

    /**
     * EVERNOTE_COMPANY_NAME already ends in a space and the pattern adds another, so the result
     * has two spaces before the two short numbers joined by a dot.
     */
    public static final String EVERNOTE_USER_AGENT = MessageFormat.format("{0} {1}.{2}", EVERNOTE_COMPANY_NAME, (short) 1, (short) 23);

    /**
     * {0} and {1} sit side by side inside en-note with nothing between them, so callers supply any
     * separator themselves.
     */
    public static final String EVERNOTE_NOTE_TEMPLATE =
            "<?xml version=\"1.0\" encoding=\"UTF-8\"?>" +
                    "<!DOCTYPE en-note SYSTEM \"http://xml.evernote.com/pub/enml2.dtd\">" +
                    "<en-note>{0}{1}</en-note>";

    /**
     * {0} takes a MIME type and {1} a hash.
     */
    public static final String EVERNOTE_MEDIA_TEMPLATE = "<en-media type=\"{0}\" hash=\"{1}\"/>";

    public static final String FACEBOOK_HOST = "www.facebook.com";

    public static final String FACEBOOK_API_HOST = "graph.facebook.com";

    public static final String FACEBOOK_VIDEO_API_HOST = "graph-video.facebook.com";

    /**
     * Formatted at load from SERVER_HOST and SERVER_APP_NAME; MessageFormat prints a null argument
     * as the text null, so a missing manifest still yields a string here.
     */
    public static final String FACEBOOK_REDIRECT_URL = MessageFormat.format(
            "http://{0}/{1}/facebook/token/add/new",
            SERVER_HOST,
            SERVER_APP_NAME
    );

    /**
     * Left unformatted: {0} is the host, {1} the client id, {2} the redirect target and {3} the
     * state value, all supplied later.
     */
    public static final String FACEBOOK_CONNECT_URL =
            "https://{0}/dialog/oauth?" +
                    "client_id={1}&" +
                    "redirect_uri={2}&" +
                    "scope=user_about_me,publish_actions&" +
                    "state={3}";

    /**
     * {0} occurs twice, as the host and inside the next parameter, so one argument fills both.
     */
    public static final String FACEBOOK_DISCONNECT_URL =
            "https://{0}/logout.php?" +
                    "access_token={1}&" +
                    "next=https://{0}";

    /**
     * Passing the string {0} as the third argument leaves a literal {0} in the result. The
     * constant therefore becomes a one-argument pattern, and a second format call supplies the
     * last path segment.
     */
    public static final String FACEBOOK_GET_TOKEN_URL = MessageFormat.format(
            "http://{0}/{1}/facebook/token/get/{2}",
            SERVER_HOST,
            SERVER_APP_NAME,
            "{0}"
    );

    /**
     * Same two-stage approach: the access token slot survives as {0}.
     */
    public static final String FACEBOOK_USER_URL = MessageFormat.format(
            "https://{0}/me?access_token={1}",
            FACEBOOK_API_HOST,
            "{0}"
    );

    public static final String FACEBOOK_UPLOAD_VIDEO_URL = MessageFormat.format(
            "https://{0}/me/videos/",
            FACEBOOK_VIDEO_API_HOST
    );

    public static final String FACEBOOK_UPLOAD_MESSAGE_URL = MessageFormat.format(
            "https://{0}/me/feed/",
            FACEBOOK_API_HOST
    );

    public static final String FACEBOOK_UPLOAD_PHOTOS_URL = MessageFormat.format(
            "https://{0}/me/photos/",
            FACEBOOK_API_HOST
    );

    /**
     * The port is fixed in the pattern, and the final query value stays as {0} for a later format
     * call.
     */
    public static final String HANGOUTS_CONNECT_URL = MessageFormat.format(
            "https://{0}:10083/{1}/hangouts/connect?skypeId={2}",
            SERVER_HOST,
            SERVER_APP_NAME,
            "{0}"
    );

    public static final String HANGOUTS_EXTENSION_URL =
            "https://hangoutsapi.talkgadget.google.com/hangouts/_?gid=YOUR_HANGOUTS_APP_ID";

    public static final String HANGOUTS_DISCONNECT_URL =
            "https://accounts.google.com/o/oauth2/revoke?token={0}";

    public static final String HANGOUTS_GET_TOKEN_URL = MessageFormat.format(
            "http://{0}/{1}/hangouts/token/get/{2}",
            SERVER_HOST,
            SERVER_APP_NAME,
            "{0}"
    );

    public static final String YOUTUBE_HOST = "youtube.com";

    /**
     * Unformatted: {0} is the client id and {1,number,#} the local callback port. The # pattern
     * prints the port without grouping, so 8091 appears as 8091 rather than 8,091. The redirect
     * URI is already percent-encoded.
     */
    public static final String YOUTUBE_CONNECT_URL =
            "https://accounts.google.com/o/oauth2/auth?" +
                    "client_id={0}&" +
                    "redirect_uri=http%3A%2F%2Flocalhost%3A{1,number,#}%2Foauth2callback&" +
                    "scope=https://www.googleapis.com/auth/youtube.upload%20https://www.googleapis.com/auth/youtube&" +
                    "response_type=code&" +
                    "access_type=offline";

    /**
     * Platform separator used by FileHelper.getPath; LINE_SEPARATOR below is always a bare newline
     * instead.
     */
    public static final String FILE_SEPARATOR = System.getProperty("file.separator");

    public static final String LINE_SEPARATOR = "\n";

    public static final String LINE_BREAK = "<br/>";

    public static final String MP3_THREAD_NAME = "mp3-coder-thread";

    public static final String VIDEO_THREAD_NAME = "video-recorder-thread";

    public static final String STREAM_PROCESSOR_THREAD_NAME = "stream-processor-thread";

    public static final String SERVER_SOCKET_THREAD = "server-socket-thread";

    public static final String CALL_DETECTOR_THREAD = "call-detector-thread";

    public static final String AUDIO_CAPTURE_THREAD = "audio-capture-thread";

    /**
     * {0} lets each video capture thread name carry its own value.
     */
    public static final String VIDEO_CAPTURE_THREAD = "video-capture-{0}-thread";
    
    public static final String CHECK_PARTICIPANTS_THREAD = "check-participants-thread"; 

    /**
     * Monthly recording cap that Settings.getOptRecord applies to every license except PRO.
     */
    public static final Long MAX_RECORDS_PER_MONTH = 30L;

    /**
     * 10 * 1000 is evaluated in int as 10000, then cast to long and boxed.
     */
    public static final Long CALL_REGISTRATION_DURATION_THRESHOLD = (long) (10 * 1000);

    /**
     * The manifest value is itself a pattern whose {0} and {1} get the server host and app name.
     * defaultString swaps a missing attribute for an empty string so the formatter is not handed a
     * null pattern.
     */
    public static final URI PREMIUM_URL = parseUri(
            MessageFormat.format(
                    StringUtils.defaultString(get("Callnote-Server-Premium-URL")),
                    SERVER_HOST,
                    SERVER_APP_NAME
            )
    );

    public static final URI PRO_URL = parseUri(
            MessageFormat.format(
                    StringUtils.defaultString(get("Callnote-Server-Pro-URL")),
                    SERVER_HOST,
                    SERVER_APP_NAME
            )
    );

    /**
     * On a URISyntaxException this returns null, so URI constants built through it can be null and
     * callers need to check.
     */
    private static URI parseUri(String uriString) {

        URI uri;

        try {
            uri = new URI(uriString);
        } catch (URISyntaxException se) {
            uri = null;
        }

        return uri;
    }

    public static final URI LICENSE_CHECK_URL = parseUri(MessageFormat.format(
            "http://{0}/{1}/check-with-email",
            SERVER_HOST,
            SERVER_APP_NAME
    ));

    public static final URI LICENSE_LOGIC_URL = parseUri(MessageFormat.format(
            "http://{0}/{1}/client/logic/",
            SERVER_HOST,
            SERVER_APP_NAME
    ));

    public static final URI GUIDE_URL = parseUri(MessageFormat.format(
            "http://{0}/{1}/guide",
            SERVER_HOST,
            SERVER_APP_NAME
    ));

    /**
     * Unlike the URLs above, this one is taken verbatim from the manifest, without formatting.
     */
    public static final URI PAY_URL = parseUri(get("Callnote-Pay-URL"));

    public static final String PAY_SELLER = get("Callnote-Pay-Seller");

    public static final URI REGISTER_CALL_URL = parseUri(MessageFormat.format(
            "http://{0}/{1}/records/register",
            SERVER_HOST,
            SERVER_APP_NAME
    ));

    /**
     * getMaximumWindowBounds gives the screen area minus taskbars and docks. Any exception, such
     * as one from a headless environment, yields null.
     */
    private static Rectangle getVisibleScreenSize() {

        try {
            GraphicsEnvironment ge =
                    GraphicsEnvironment.getLocalGraphicsEnvironment();

            return ge.getMaximumWindowBounds();
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Captured once at class load, so later display changes are not reflected.
     */
    public static final Rectangle VISIBLE_SCREEN_SIZE = getVisibleScreenSize();
}
