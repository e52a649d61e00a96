/*
 * Connects through YouTubeCommand and posts a video file with its chat, checking the watch URL
 * and, through STUBS_SERVICES_DATA, that the uploaded bytes arrive unchanged. The other tests post
 * an Audio record and use a bad token. process installs a fresh writer and parses the first answer
 * frame. post writes the given bytes to call.mp4 in the temporary folder and builds the request.
 */
package com.ralrino.terminal.commands;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.ralrino.terminal.Frames;

import java.io.File;
import java.io.StringWriter;
import java.util.Arrays;

import org.apache.commons.io.FileUtils;
import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Needs the services stand-in and the browser stand-in (stubs/env.sh, STUBS_JAVA_OPTS).
 */
public class YouTubeCommandTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private JSONObject process(JSONObject request) throws Exception {
        StringWriter answers = Frames.install();
        new YouTubeCommand(null).process(new Request(request));
        return new JSONObject(Frames.decode(answers.getBuffer()).get(0));
    }

    private JSONObject post(String type, String token, byte[] video) throws Exception {
        // newFile fails if the file already exists, so post can be called only once per test.
        File file = folder.newFile("call.mp4");
        FileUtils.writeByteArrayToFile(file, video);
        return process(new JSONObject().put("action", "post").put("type", type).put("filePath", file.getPath())
                .put("title", "Call with Bob").put("token", token).put("upload", Arrays.asList("video", "chat"))
                .put("comment", "Hi<br/>Bob"));
    }

    @Test
    public void connectsAndPostsVideo() throws Exception {
        JSONObject connected = process(new JSONObject().put("action", "connect").put("processId", 7));
        // The answer's message is the YOUTUBE_ANSWER constant itself.
        assertEquals(Command.YOUTUBE_ANSWER, connected.getString("message"));
        assertEquals(7, connected.getInt("processId"));
        assertFalse(connected.optString("error"), connected.has("error"));
        assertFalse(connected.getString("userName").isEmpty());

        // The bytes include CR, LF, two dashes and 0xff, which text or multipart handling could
        // alter, so comparing them after the upload shows they passed through unchanged.
        byte[] video = {0, 0, 0, 24, 'f', 't', 'y', 'p', '\r', '\n', '-', '-', (byte) 0xff};
        JSONObject posted = post("Video", connected.getString("token"), video);
        assertFalse(posted.optString("error"), posted.has("error"));
        String fileURL = posted.getString("fileURL");
        assertTrue(fileURL, fileURL.startsWith("https://www.youtube.com/watch?v="));
        // the stand-in keeps the video under its id
        assertArrayEquals(video, FileUtils.readFileToByteArray(new File(System.getenv("STUBS_SERVICES_DATA"),
                "youtube/" + fileURL.substring(fileURL.indexOf("v=") + 2) + ".mp4")));
    }

    @Test
    public void postOfAudioRecordAnswersError() throws Exception {
        // An audio record is refused whatever the token.
        assertTrue(post("Audio", "any", new byte[] {1}).has("error"));
    }

    @Test
    public void postWithWrongTokenAnswersError() throws Exception {
        JSONObject posted = post("Video", "wrong", new byte[] {1});
        assertTrue(posted.has("error"));
        // A failed post carries no fileURL.
        assertFalse(posted.has("fileURL"));
    }
}
