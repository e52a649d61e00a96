/*
 * Connects through FacebookCommand, then posts a small MP4 file with its chat, then the chat
 * alone, then the same post with a bad token. The token from connect is reused for the posts. run
 * installs a fresh writer and parses the first answer frame.
 */
package com.ralrino.terminal.commands;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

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
 * Needs the services stand-in and the browser stand-in (stubs/env.sh).
 */
public class FacebookCommandTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private JSONObject run(JSONObject request) throws Exception {
        StringWriter answers = Frames.install();
        new FacebookCommand(null).process(new Request(request));
        return new JSONObject(Frames.decode(answers.getBuffer()).get(0));
    }

    @Test
    public void connectsAndPostsTheChosenParts() throws Exception {
        JSONObject connected = run(new JSONObject().put("action", "connect").put("processId", 7));
        assertEquals("[ok] facebook", connected.getString("message"));
        assertEquals(7, connected.getInt("processId"));
        assertFalse(connected.toString(), connected.has("error"));
        assertTrue(connected.has("userName") && connected.has("userId"));

        File video = folder.newFile("Call 2026.01.01 10.00.00.mp4");
        // Writes only a few header bytes, not a playable video.
        Files.write(video.toPath(), new byte[] {0, 0, 0, 24, 'f', 't', 'y', 'p'});
        JSONObject post = new JSONObject().put("action", "post").put("token", connected.getString("token"))
                .put("filePath", video.getPath()).put("type", "Video").put("title", "Call")
                .put("comment", "Hello<br/>Bye").put("upload", new JSONArray().put("video").put("chat"));
        JSONObject posted = run(post);
        assertFalse(posted.toString(), posted.has("error"));
        assertTrue(posted.getString("fileURL").startsWith("https://www.facebook.com/"));

        // only the chat goes as a message
        posted = run(post.put("upload", new JSONArray().put("chat")));
        assertFalse(posted.toString(), posted.has("error"));
        assertTrue(posted.has("fileURL"));

        // The upload list is still the chat alone here; only the token changes.
        assertTrue(run(post.put("token", "wrong")).has("error"));
    }
}
