/*
 * Exercises DropboxCommand end to end, with every request going through answer, which installs a
 * fresh frame writer, runs process and parses the first frame written as the JSON answer. The main
 * test connects, then polls save-keypair until authorisation completes. It then posts an audio
 * record with its chat and snapshots and reads the uploaded bytes back from the folder named by
 * STUBS_SERVICES_DATA. The other tests check the error codes for save-keypair before connect, for
 * an empty upload and for a missing record file.
 */
package com.ralrino.terminal.commands;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.ralrino.Settings;
import com.ralrino.terminal.Frames;

import java.io.File;
import java.io.StringWriter;

import org.apache.commons.io.FileUtils;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Runs against the Dropbox part of the services stand-in and the browser stand-in (stubs/env.sh).
 */
public class DropboxCommandTest {

    @Rule
    public TemporaryFolder home = new TemporaryFolder();

    /**
     * JUnit makes a new test instance for each test method, so each test starts with a fresh
     * command; within one test the same instance handles connect and then save-keypair.
     */
    private DropboxCommand command = new DropboxCommand(null);

    @Before
    public void setUp() {
        // Runs before each test, after the TemporaryFolder rule has made its root, so the store
        // and snapshot folders start empty and are removed after the test.
        Settings.setStoreRoot(home.getRoot().getPath() + File.separator);
    }

    @Test
    public void connectSaveKeypairAndPost() throws Exception {
        assertFalse(answer("{action:'connect'}").has("error"));

        // The browser stand-in visits the authorisation page on its own time.
        JSONObject keypair = answer("{action:'save-keypair'}");
        // Polls at most 50 times with 200 ms pauses, about 10 s, and leaves as soon as an answer
        // without an error arrives; the assert below prints the last answer if none succeeded.
        for (int i = 0; i < 50 && keypair.has("error"); i++) {
            Thread.sleep(200);
            keypair = answer("{action:'save-keypair'}");
        }
        assertTrue(keypair.toString(), keypair.has("key") && keypair.has("value"));
        // The account name must equal the operating-system user running the tests.
        assertEquals(System.getProperty("user.name"), keypair.getString("accountName"));

        byte[] audio = {1, 2, 3, 4};
        // The request below names Call.mp4, yet the audio part is expected from Call.mp3 beside it
        // and the snapshots from a Call subfolder, so all of them share the record's base name.
        FileUtils.writeByteArrayToFile(new File(Settings.getStoreFolder(), "Call.mp3"), audio);
        FileUtils.writeByteArrayToFile(new File(Settings.getSnapFolder(), "Call/1.jpg"), audio);
        JSONObject post = answer(post("['audio','chat','snapshots']", "Hi Ann")
                .put("key", keypair.getString("key")).put("value", keypair.getString("value")));

        assertFalse(post.toString(), post.has("error"));
        String link = post.getString("fileURL");
        // The link ends in the base name as a folder and then the file name, so the sibling
        // uploads are found by swapping the file name, e.g. .../Call/Call.mp3 becomes
        // .../Call/1.jpg.
        assertTrue(link, link.endsWith("/Call/Call.mp3"));
        assertArrayEquals(audio, stored(link));
        assertArrayEquals(audio, stored(link.replace("Call.mp3", "1.jpg")));
        // The chat is uploaded as Call.html, whose body holds the comment text.
        assertTrue(new String(stored(link.replace("Call.mp3", "Call.html")), "UTF-8").contains("<body>Hi Ann</body>"));
    }

    @Test
    public void saveKeypairWithoutConnectAsksToConnect() throws Exception {
        assertEquals("#error.dropbox.connect", answer("{action:'save-keypair'}").getString("error"));
    }

    @Test
    public void postWithNothingToUploadIsEmpty() throws Exception {
        // With only the chat chosen and an empty comment, nothing is left to upload.
        assertEquals("#error.dropbox.empty", answer(post("['chat']", "")).getString("error"));
    }

    @Test
    public void postOfMissingFileSaysSo() throws Exception {
        // Audio is chosen, but the empty store folder holds no Call.mp3.
        assertEquals("#error.post.file.not.exist", answer(post("['audio']", "")).getString("error"));
    }

    /** A post of the parts of the Video record Call.mp4. */
    private JSONObject post(String upload, String chat) throws Exception {
        // The JSON uses single quotes, which org.json accepts; the comment is added with put so
        // the chat text needs no quoting.
        return new JSONObject("{action:'post', type:'Video', upload:" + upload + "}").put("comment", chat)
                .put("filePath", new File(Settings.getStoreFolder(), "Call.mp4").getPath());
    }

    /** What the stand-in keeps behind a shared link https://www.dropbox.com/s/<uid>/<path>. */
    private static byte[] stored(String link) throws Exception {
        return FileUtils.readFileToByteArray(new File(System.getenv("STUBS_SERVICES_DATA"),
                "dropbox/" + link.substring(link.indexOf("/s/") + "/s/".length())));
    }

    private JSONObject answer(String request) throws Exception {
        return answer(new JSONObject(request));
    }

    private JSONObject answer(JSONObject request) throws Exception {
        // A fresh writer per request makes index 0 this request's answer.
        StringWriter writer = Frames.install();
        command.process(new Request(request));
        return new JSONObject(Frames.decode(writer.getBuffer()).get(0));
    }
}
