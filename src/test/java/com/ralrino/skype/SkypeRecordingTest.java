package com.ralrino.skype;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.ralrino.Settings;
import com.ralrino.terminal.Processor;
import com.ralrino.terminal.Terminal;
import com.ralrino.terminal.commands.Command;
import com.skype.Skype;

import java.io.File;
import java.io.StringWriter;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.io.FileUtils;
import org.jaudiotagger.audio.AudioFile;
import org.jaudiotagger.audio.AudioFileIO;
import org.jaudiotagger.tag.FieldKey;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Records calls of the Skype stand-in through the commands processor.
 */
public class SkypeRecordingTest {

    private static final StringWriter answers = new StringWriter();
    private static File skypeDir;
    private static Recorder recorder;
    private static Processor processor;

    @BeforeClass
    public static void connect() throws Exception {
        skypeDir = Files.createTempDirectory("skype").toFile();
        System.setProperty("skype.stub.dir", skypeDir.getPath());
        Settings.setStoreRoot(Files.createTempDirectory("home").toString() + File.separator);
        Settings.setOptUseSkypeAPI(true);
        Settings.setOptRecordChat(true);
        Field writer = Terminal.class.getDeclaredField("responseWriter");
        writer.setAccessible(true);
        writer.set(null, answers);
        recorder = new Recorder();
        processor = new Processor(recorder);
        processor.process("{\"commandName\":\"skype\",\"action\":\"connect\"}");
        assertEquals("me", answer("[ok] skype").getString("skypeId"));
    }

    @Test
    public void recordsTheCallWithItsParticipantsAndChat() throws Exception {
        write("call", "alice Alice A\nbob\n");
        // chats of one participant, which the recorder drops from the call's chats
        Skype.chat("alice");
        Skype.chat("bob");
        processor.process("start");
        answer("[ok]: started recording!");
        while (!recorder.isStarted()) {
            Thread.sleep(100);
        }
        write("chat", "alice: hello\nbob: hi all\n");
        // messages of the other chats stay out of the record
        for (String other : new String[] {"alice", "bob"}) {
            new ChatMessagesRecorder(recorder.getCallTracker(), recorder)
                    .chatMessageReceived(Skype.chat(other).send("elsewhere"));
        }
        File registered = new File(System.getenv("STUBS_SERVICES_DATA"), "records-registered");
        long count = registered.exists() ? Long.parseLong(FileUtils.readFileToString(registered, "UTF-8").trim()) : 0;
        // over 10 s, so the record counts toward the month and is registered with the app's server
        long month = Settings.getRecordsNumberThisMonth();
        Thread.sleep(10500);
        processor.process("stop");
        assertEquals(month + 1, answer("setRecordsNumber").getLong("value"));
        assertEquals(count + 1, Long.parseLong(FileUtils.readFileToString(registered, "UTF-8").trim()));
        JSONObject record = answer("[ok]: stopped recording!");

        assertArrayEquals(new Object[] {"alice (Alice A)", "bob"}, record.getJSONArray("participants").toList().toArray());
        JSONArray messages = record.getJSONArray("messages");
        assertEquals(2, messages.length());
        assertEquals("alice", messages.getJSONObject(0).getString("sender"));
        assertEquals("hi all", messages.getJSONObject(1).getString("text"));
        assertEquals("SKYPE", record.getString("source"));
        assertEquals("Audio", record.getString("type"));
        File mp3 = new File(record.getString("filePath"));
        assertEquals(mp3.getName(), record.getString("title") + ".mp3");
        AudioFile audio = null;
        for (int i = 0; i < 100 && (audio == null || audio.getTag() == null || audio.getTag().getFirst(FieldKey.TITLE).isEmpty()); i++) {
            Thread.sleep(200);
            try {
                audio = AudioFileIO.read(mp3);
            } catch (Exception e) {
                // not written yet
            }
        }
        assertEquals(record.getString("title"), audio.getTag().getFirst(FieldKey.TITLE));
        assertEquals("alice (Alice A), bob", audio.getTag().getFirst(FieldKey.COMMENT));
        assertEquals(record.getInt("callLength"), audio.getAudioHeader().getTrackLength(), 1);

        new File(skypeDir, "call").delete();
        new File(skypeDir, "chat").delete();
        Thread.sleep(500);
    }

    @Test
    public void stopDuringTheWaitForACallEndsIt() throws Exception {
        processor.process("start");
        answer("[ok]: started recording!");
        processor.process("stop");
        write("call", "carol\n");
        Thread.sleep(1500);
        assertFalse(recorder.isStarted());
        processor.process("stop");
        answer("[error]: not allowed!");

        new File(skypeDir, "call").delete();
        Thread.sleep(500);
    }

    private static void write(String name, String text) throws Exception {
        Files.write(new File(skypeDir, name).toPath(), text.getBytes("UTF-8"));
    }

    /**
     * Waits for the answer with this message and takes it and the answers before it.
     */
    private static JSONObject answer(String message) throws Exception {
        Pattern frame = Pattern.compile("BEGIN>>(.*?)<<END");
        for (int i = 0; i < 100; i++) {
            Matcher matcher = frame.matcher(answers.toString());
            while (matcher.find()) {
                JSONObject answer = new JSONObject(Command.decode(matcher.group(1)));
                if (message.equals(answer.optString("message"))) {
                    answers.getBuffer().delete(0, matcher.end());
                    return answer;
                }
            }
            Thread.sleep(100);
        }
        throw new AssertionError("No answer " + message + " in " + answers);
    }
}
