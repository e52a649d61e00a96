/*
 * Holds the JSON key names and fixed value strings used in requests and responses exchanged with
 * the client, together with the mutable session state that commands share. Processor creates one
 * Context and passes itself in, then hands the same instance to CommandsFactory, so each command
 * built by that factory sees the same flags, recorder and processor. Most fields are public and
 * unsynchronized, and any holder of the Context may change them.
 */
package com.ralrino.terminal;

import com.ralrino.skype.Recorder;

public class Context {

    // ----------Client side parameters----------
    public static final String ACTION = "action";
    public static final String ACCOUNT_NAME = "accountName";
    public static final String CALL_ID = "callId";
    public static final String CALL_IDS = "callIds";
    public static final String CALL_LENGTH = "callLength";
    public static final String CALL_PARTICIPANTS = "participants";
    public static final String CHAT_MESSAGES = "messages";
    public static final String CALL_DATE = "recorded";
    public static final String CALL_SOURCE = "source";
    public static final String PROCESS_ID = "processId";
    public static final String FILE_URL = "fileURL";
    public static final String FILE_PATH = "filePath";
    public static final String FILE_PATHS = "filePaths";
    public static final String COMMENT = "comment";
    public static final String TYPE = "type";

    public static final String TITLE = "title";
    public static final String TOKEN = "token";
    public static final String STORE_URL = "storeUrl";
    public static final String NOTEBOOK = "notebook";
    public static final String NOTEBOOKS = "notebooks";
    public static final String TAGS = "tags";

    /**
     * These are values rather than keys, naming the kind of recorded media.
     */
    public static final String AUDIO_TYPE = "Audio";
    public static final String VIDEO_TYPE = "Video";
    public static final String SNAPSHOT_TYPE = "Snapshot";

    /**
     * These name the upload operation and its targets: audio, video, snapshots and chat.
     */
    public static final String UPLOAD = "upload";
    public static final String AUDIO_UPLOAD = "audio";
    public static final String VIDEO_UPLOAD = "video";
    public static final String SNAPSHOTS_UPLOAD = "snapshots";
    public static final String CHAT_UPLOAD = "chat";

    public static final String AFTER_CONNECT = "afterConnect";
    public static final String KEY = "key";
    public static final String VALUE = "value";
    public static final String URL = "url";
    public static final String WIDTH = "width";
    public static final String HEIGHT = "height";
    public static final String IS_VALID = "isValid";
    public static final String SKYPE_ID = "skypeId";
    public static final String EXISTS = "exists";
    public static final String ELEMENT_ID = "elementId";
    public static final String USERNAME = "userName";
    public static final String DURATION = "duration";

    public static final String EDITOR_EMBED_SUBTITLES = "embed";
    public static final String EDITOR_TITLES = "titles";
    public static final String EDITOR_AUDIO_FILE = "audioFile";
    public static final String EDITOR_VIDEO_FILE = "videoFile";
    public static final String EDITOR_PARTS = "parts";
    /**
     * This has the same string as CHAT_MESSAGES, so both constants address one JSON key and the
     * two are interchangeable.
     */
    public static final String MESSAGES = "messages";

    public static final String TRIAL = "trial";
    public static final String PAY = "pay";
    public static final String EMAIL = "email";
    public static final String FIRST_NAME = "firstName";
    public static final String LAST_NAME = "lastName";
    public static final String USER_ID = "userId";
    /**
     * Terminal.main reports the port it actually bound under this key in its ready response.
     */
    public static final String PORT ="port";
    public static final String SHOW_DIALOG = "showDialog";
    public static final String IS_CONNECTED = "isConnected";
    public static final String LANGUAGE = "language";
    public static final String LICENSE_TYPE = "licenseType";
    public static final String OS = "os";


    //----------------Class fields-----------------------
    public String filePath;
    public boolean recordVideo = false;
    public boolean started = false;
    public boolean recording = false;
    public boolean availableAutostart = true;
    public boolean madeSnapshot = false;
    public Recorder recorder;
    public Processor commandsProcessor;

    /**
     * The Processor passed in is still being constructed at this point, because Processor builds
     * its Context in a field initializer.
     */
    public Context(Processor commandsProcessor) {
        this.commandsProcessor = commandsProcessor;
    }
}
