/*
 * Uploads notes with attached media files to Evernote over Thrift and reads account details such
 * as remaining upload quota and the note size limit. Building an instance opens a user-store
 * client, checks the protocol version, then opens a note-store client at the given URL. The token
 * and both clients stay in fields that every later call uses. upload builds a Note, attaches each
 * file as a resource through addFile and readFileAsData, embeds a media tag keyed by each
 * resource's hex MD5 hash, checks the total size, filters tags and then creates the note.
 */
package com.ralrino.evernote;

import com.evernote.edam.error.EDAMSystemException;
import com.evernote.edam.error.EDAMUserException;
import com.evernote.edam.notestore.NoteStore;
import com.evernote.edam.notestore.SyncState;
import com.evernote.edam.type.Data;
import com.evernote.edam.type.Note;
import com.evernote.edam.type.Notebook;
import com.evernote.edam.type.PrivilegeLevel;
import com.evernote.edam.type.Resource;
import com.evernote.edam.type.ResourceAttributes;
import com.evernote.edam.type.User;
import com.evernote.edam.userstore.UserStore;
import com.evernote.thrift.TException;
import com.evernote.thrift.protocol.TBinaryProtocol;
import com.evernote.thrift.transport.THttpClient;
import com.ralrino.Constant;
import com.ralrino.evernote.exceptions.EvernoteEmptyFileException;
import com.ralrino.evernote.exceptions.EvernoteIncompatibleProtocolException;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

public class EvernoteProcessor {
    
    public static final String CONSUMER_KEY = "YOUR_CONSUMER_KEY";
    public static final String CONSUMER_SECRET = "YOUR_CONSUMER_SECRET";
    /**
     * Lower bound in characters plus bytes: a note measured by getSize below this, with a main
     * file given, is rejected as empty.
     */
    public static final int MEDIA_MIN_SIZE = 1024;
    private UserStore.Client userStore;
    private NoteStore.Client noteStore;
    private String authToken;
    private static final Logger LOGGER = Logger.getLogger(EvernoteProcessor.class);

    public UserStore.Client getUserStore() {
        return userStore;
    }

    public void setUserStore(UserStore.Client userStore) {
        this.userStore = userStore;
    }

    public NoteStore.Client getNoteStore() {
        return noteStore;
    }

    public void setNoteStore(NoteStore.Client noteStore) {
        this.noteStore = noteStore;
    }

    public String getAuthToken() {
        return authToken;
    }

    public void setAuthToken(String authToken) {
        this.authToken = authToken;
    }
    
    /**
     * Logs and rethrows both connection failures as the same unchecked RuntimeException, so
     * callers need no checked-exception handling.
     */
    public static EvernoteProcessor getInstance(String token, String storeUrl) {
        try {
            return new EvernoteProcessor(token, storeUrl);
        } catch (EvernoteIncompatibleProtocolException e) {
            LOGGER.error("Can't connect to evernote: incompatible protocol", e);
            throw new RuntimeException("Evernote connection exception!");
        } catch (TException e) {
            LOGGER.error("Can't connect to evernote", e);
            throw new RuntimeException("Evernote connection exception!");

        }
    }

    public EvernoteProcessor(String token, String storeUrl) throws TException, EvernoteIncompatibleProtocolException {
        LOGGER.info("Connecting to evernote");
        // The user store always uses the fixed constant URL; only the note store uses the storeUrl
        // argument.
        THttpClient client = new THttpClient(Constant.EVERNOTE_STORE_URL);
        client.setCustomHeader("User-Agent", Constant.EVERNOTE_USER_AGENT);
        setUserStore(new UserStore.Client(new TBinaryProtocol(client)));
        // Asks the service whether EDAM protocol version 1.23 is supported; on false, construction
        // stops before the token or note store is set.
        boolean versionOk = getUserStore().checkVersion("ExampleVendor/ExampleApp ",
                (short) 1, (short) 23);
        if (!versionOk) {
            throw new EvernoteIncompatibleProtocolException();
        }
        setAuthToken(token);
        THttpClient storeClient = new THttpClient(storeUrl);
        storeClient.setCustomHeader("User-Agent", Constant.EVERNOTE_USER_AGENT);
        setNoteStore(new NoteStore.Client(new TBinaryProtocol(storeClient)));
    }

    public User getUser() throws EDAMUserException, TException, EDAMSystemException {
        return getUserStore().getUser(getAuthToken());
    }

    public List<Notebook> getNotebooks() throws Exception {
        LOGGER.info("Getting evernote notebooks list");
        return getNoteStore().listNotebooks(this.getAuthToken());
    }

    /**
     * Remaining upload allowance is the account's upload limit minus the amount uploaded so far,
     * e.g. 60000 - 20000 = 40000.
     */
    public Long getQuota() {
        Long quota = null;
        try {
            User user = this.getUserStore().getUser(this.getAuthToken());
            SyncState state = this.getNoteStore().getSyncState(this.getAuthToken());
            long totalMonthlyQuota = user.getAccounting().getUploadLimit();
            long usedSoFar = state.getUploaded();
            quota = (totalMonthlyQuota - usedSoFar);
        } catch (Exception e) {
            LOGGER.error("Can't get Evernote quota", e);
            // Any failure in either remote call or the subtraction yields null, so callers must
            // null-check rather than catch.
            quota = null;
        }
        return quota;
    }

    /**
     * Premium accounts get 100 MB (104857600 = 100*1024*1024), all others 25 MB (26214400 =
     * 25*1024*1024); each call fetches the user remotely.
     */
    public int getMaxSize() throws TException, EDAMUserException, EDAMSystemException {
        int maxSize = 26214400;
        if (getUser().getPrivilege() == PrivilegeLevel.PREMIUM) {
            maxSize = 104857600;
        }
        return maxSize;
    }

    private String formatTitle(String title) {
        String formatted = title;
        // isBlank also covers null, so a null title becomes an empty string instead of failing at
        // trim.
        if (StringUtils.isBlank(formatted)) {
            formatted = "";
        }
        formatted = formatted.trim();
        // Keeps titles at most 255 characters: a 300-character title becomes its first 252
        // characters plus "...", exactly 255.
        if (formatted.length() > 255) {
            formatted = formatted.substring(0, 252) + "...";
        }
        return formatted;
    }

    public void upload(String title, String content, List<String> tags, List<File> snapshots, 
            File file, String notebookId, String type) throws Exception {
        Note note = new Note();
        // Fetched before any file is read, so a failure to reach the service aborts before doing
        // file I/O.
        int maxSize = getMaxSize();
        String mediaContent = "";
        note.setTitle(formatTitle(title));
        
        // The main file is attached only when it exists and the type is not "Snapshot"; its MIME
        // type is video if the name ends with the video extension, audio otherwise.
        if (file != null && file.exists() && !type.equals("Snapshot")) {
            String mimeType = file.getName().endsWith(Constant.VIDEO_FILE_EXTENSION) ? Constant.VIDEO_MIME_TYPE : Constant.AUDIO_MIME_TYPE;

            mediaContent += addFile(note, file, mimeType);
        }
        // Each snapshot's media tag is prefixed with a line break, so tags follow each other in
        // attachment order.
        for (File snapshot : snapshots) {

            mediaContent += Constant.LINE_BREAK + addFile(note, snapshot, Constant.IMAGE_MIME_TYPE);
        }
        // Content must be built after all resources are added, because each media tag holds the
        // hash computed while reading the file.
        note.setContent(MessageFormat.format(Constant.EVERNOTE_NOTE_TEMPLATE, 
            StringUtils.defaultIfBlank(content, ""), mediaContent));

        // The limit check counts resources already attached to the note, so oversized files have
        // been fully read into memory by this point.
        if (getSize(note) > maxSize) {
            // Reports the limit in whole megabytes: 26214400 / 1024 / 1024 = 25.
            throw new Exception(MessageFormat.format("#error.too.big {0} #mb", 
                maxSize / 1024 / 1024));
        }

        // Applies whenever a file argument was passed, even when it was skipped above for not
        // existing or for the Snapshot type.
        if (getSize(note) < MEDIA_MIN_SIZE && file != null) {
            throw new EvernoteEmptyFileException(file.getName());
        }

        //Put string as tag to evernote
        addTags(note, tags);
        if (StringUtils.isNotBlank(notebookId)) {
            note.setNotebookGuid(notebookId);
        }
        getNoteStore().createNote(this.getAuthToken(), note);
    }

    private int getSize(Note note) {
        // Adds content length in characters to each resource's byte size, giving an approximate
        // note size.
        int size = note.getContent().length();
        if (note.getResources() != null) {
            for (Resource resource : note.getResources()) {
                size += resource.getData().getSize();
            }
        }
        return size;
    }

    /**
     * A null list leaves the note without tag names; a non-null list always sets a list, possibly
     * empty.
     */
    private void addTags(Note note, List<String> tags) {
        if(tags == null){
            return;
        }
        List<String> approved = new ArrayList<String>();
        for (String tag : tags) {
            // Keep only tag names valid for Evernote, at most 100 of them
            if (tag.matches("^[^,\\p{Cc}\\p{Z}]([^,\\p{Cc}\\p{Zl}\\p{Zp}]{0,98}[^,\\p{Cc}\\p{Z}])?$")
                    && approved.size() < 100) {
                approved.add(tag);
            }
        }
        note.setTagNames(approved);
    }

    private String addFile(Note note, File file, String mimeType) throws Exception {
        Resource resource = new Resource();
        ResourceAttributes attributes = new ResourceAttributes();

        LOGGER.info(MessageFormat.format("File {0} size: {1}",file.getName(), file.length()));
        resource.setData(readFileAsData(file));
        resource.setMime(mimeType);
        attributes.setFileName(file.getName());
        resource.setAttributes(attributes);
        note.addToResources(resource);
        // The media tag refers to the resource by MIME type and a 32-character hex MD5 hash of its
        // body.
        return MessageFormat.format(Constant.EVERNOTE_MEDIA_TEMPLATE,
                mimeType,
                bytesToHex(resource.getData().getBodyHash()));
    }

    private static Data readFileAsData(File file) throws IOException, NoSuchAlgorithmException {
        // Read the full binary contents of the file
        Data data = new Data();
        FileInputStream in = new FileInputStream(file);

        // Buffer is sized from the file length up front and filled by 1024-byte block reads copied
        // at a running offset.
        byte[] body = new byte[(int)file.length()];
        byte[] block = new byte[1024];
        int len = 0, index = 0;
        try {
            while ((len=in.read(block)) >= 0) {
                for (int i=0; i<len; i++) {
                    body[i+index] = block[i];
                }
                index += len;
            }
        } finally {
            in.close();
        }

        // Fill the Data object with the file contents and its MD5 hash
        data.setSize(body.length);
        // The MD5 digest of the full body becomes the hash that links the media tag in the note
        // content to this resource.
        data.setBodyHash(MessageDigest.getInstance("MD5").digest(body));
        data.setBody(body);
        return data;
    }

    public static String bytesToHex(byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        for (byte hashByte : bytes) {
            // Masking turns a signed byte into 0..255, so -1 becomes 255 and prints as "ff" rather
            // than a negative value.
            int intVal = 0xff & hashByte;
            // Pads values under 16 with a leading zero so each byte is two hex digits: 0x0a
            // becomes "0a".
            if (intVal < 0x10){
                sb.append('0');
            }
            sb.append(Integer.toHexString(intVal));
        }
        return sb.toString();
    }
}
