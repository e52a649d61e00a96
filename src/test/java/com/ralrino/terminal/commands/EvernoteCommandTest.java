/*
 * Runs EvernoteCommand against the service at STORE_URL; run fills in that address and, unless the
 * request has its own token, S=test, then parses the first answer frame. The first test lists
 * notebooks, then posts an audio record with its chat and two snapshots to the first notebook. It
 * checks that the account quota, read through EvernoteProcessor before and after the post, shrank
 * by more than the uploaded bytes. The second test checks the connect error for a bad token and
 * the refusal of a 10-byte audio file.
 */
package com.ralrino.terminal.commands;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.ralrino.evernote.EvernoteProcessor;
import com.ralrino.terminal.Frames;

import java.io.File;
import java.io.StringWriter;
import java.nio.file.Files;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Needs the services stand-in (stubs/env.sh).
 */
public class EvernoteCommandTest {

    private static final String STORE_URL = "https://www.evernote.com/edam/note/s1";

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private JSONObject run(JSONObject request) throws Exception {
        StringWriter answers = Frames.install();
        // optString keeps a token the test set, such as "wrong", and falls back to S=test
        // otherwise.
        new EvernoteCommand(null).process(new Request(request.put("token", request.optString("token", "S=test"))
                .put("storeUrl", STORE_URL)));
        return new JSONObject(Frames.decode(answers.getBuffer()).get(0));
    }

    @Test
    public void listsNotebooksAndPostsTheChosenParts() throws Exception {
        JSONObject listed = run(new JSONObject().put("action", "notebooks").put("processId", 7));
        assertEquals("[ok]: evernote", listed.getString("message"));
        // The request's processId is echoed back in the answer.
        assertEquals(7, listed.getInt("processId"));
        JSONObject notebook = listed.getJSONArray("notebooks").getJSONObject(0);
        assertTrue(listed.toString(), notebook.has("guid") && notebook.has("name"));

        File audio = folder.newFile("Call.mp3");
        Files.write(audio.toPath(), new byte[4096]);
        // The snapshots live in a folder named after the record, Call, beside Call.mp3.
        folder.newFolder("Call");
        Files.write(folder.newFile("Call/1.jpg").toPath(), new byte[] {1});
        Files.write(folder.newFile("Call/2.jpg").toPath(), new byte[] {2});
        long quota = EvernoteProcessor.getInstance("S=test", STORE_URL).getQuota();
        JSONObject posted = run(new JSONObject().put("action", "post").put("filePath", audio.getPath())
                .put("type", "Audio").put("title", "Call").put("comment", "Hello<br/>Bye")
                .put("tags", new JSONArray().put("skype").put("call")).put("notebook", notebook.getString("guid"))
                .put("upload", new JSONArray().put("audio").put("chat").put("snapshots")));
        assertFalse(posted.toString(), posted.has("error"));
        // 4096 bytes of audio plus two one-byte snapshots make 4098; the quota read after the post
        // must have fallen by more than that.
        assertTrue(quota - EvernoteProcessor.getInstance("S=test", STORE_URL).getQuota() > 4096 + 2);
    }

    @Test
    public void answersTheErrors() throws Exception {
        assertEquals("#error.evernote.connect",
                run(new JSONObject().put("action", "notebooks").put("token", "wrong")).getString("error"));

        File audio = folder.newFile("Tiny.mp3");
        Files.write(audio.toPath(), new byte[10]);
        JSONObject posted = run(new JSONObject().put("action", "post").put("filePath", audio.getPath())
                .put("type", "Audio").put("upload", new JSONArray().put("audio")));
        // 10 bytes of audio count as empty, and the error message names the file.
        assertEquals("Audio file Tiny.mp3 is empty and can't be posted to Evernote!", posted.getString("error"));
    }
}
