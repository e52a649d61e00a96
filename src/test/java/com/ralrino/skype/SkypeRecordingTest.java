/*
 * Runs recordings end to end through a Processor on a real Recorder. It reads the answers that
 * commands write to Terminal's responseWriter, which connect swaps for the shared StringWriter
 * answers. Calls and chats are acted out by writing files named call and chat into the directory
 * given in the skype.stub.dir property; the tests then wait for the recorder to react. All tests
 * share one connected recorder, settings in static state and one answer buffer. Each test must
 * therefore read its answers in the order they arrive and end its call before the next test
 * starts.
 */
package com.ralrino.skype;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.ralrino.FileHelper;
import com.ralrino.Settings;
import com.ralrino.media.Metadata;
import com.ralrino.terminal.Processor;
import com.ralrino.terminal.Terminal;
import com.ralrino.terminal.commands.Command;
import com.skype.Call;
import com.skype.Skype;
import com.xuggle.xuggler.ICodec;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.io.StringWriter;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;
import javax.swing.JFrame;

import org.apache.commons.io.FileUtils;
import org.bytedeco.javacv.FFmpegFrameGrabber;
import org.bytedeco.javacv.Java2DFrameConverter;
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

    /**
     * Shared by every test. answer cuts consumed text from its buffer, so answers a test leaves
     * unread are still there for the next one.
     */
    private static final StringWriter answers = new StringWriter();
    private static File skypeDir;
    private static Recorder recorder;
    private static Processor processor;

    @BeforeClass
    public static void connect() throws Exception {
        skypeDir = Files.createTempDirectory("skype").toFile();
        // Set before connect, so the directory is in place when the Skype library starts reading
        // call and chat files.
        System.setProperty("skype.stub.dir", skypeDir.getPath());
        // A fresh root per run keeps records apart. It ends in a separator because folder getters
        // such as getSnapFolder are joined to names by plain string concatenation, as in
        // deleteRemovesAllFilesOfARecord.
        Settings.setStoreRoot(Files.createTempDirectory("home").toString() + File.separator);
        Settings.setOptUseSkypeAPI(true);
        Settings.setOptRecordChat(true);
        // responseWriter is private and static, so reflection replaces it; null is a valid target
        // only because the field is static.
        Field writer = Terminal.class.getDeclaredField("responseWriter");
        writer.setAccessible(true);
        writer.set(null, answers);
        recorder = new Recorder();
        processor = new Processor(recorder);
        processor.process("{\"commandName\":\"skype\",\"action\":\"connect\"}");
        // The connect answer carries the account's skypeId, which the tests expect to be me.
        assertEquals("me", answer("[ok] skype").getString("skypeId"));
    }

    @Test
    public void recordsTheCallWithItsParticipantsAndChat() throws Exception {
        // Two participants: alice with the display name Alice A, and bob without one. The record
        // later lists them as alice (Alice A) and bob.
        write("call", "alice Alice A\nbob\n");
        // chats of one participant, which the recorder drops from the call's chats
        Skype.chat("alice");
        Skype.chat("bob");
        processor.process("start");
        answer("[ok]: started recording!");
        // Recording begins on another thread after the start answer, so the test polls every 100
        // ms with no time limit.
        while (!recorder.isStarted()) {
            Thread.sleep(100);
        }
        // the recorder drops them on its own thread
        while (recorder.getCallTracker().getChats().isEmpty()
                || recorder.getCallTracker().getChats().contains(Skype.chat("alice"))) {
            Thread.sleep(100);
        }
        // Each line is sender: text. The record is expected to keep exactly these two messages, in
        // this order.
        write("chat", "alice: hello\nbob: hi all\n");
        // messages of the other chats stay out of the record
        for (String other : new String[] {"alice", "bob"}) {
            new ChatMessagesRecorder(recorder.getCallTracker(), recorder)
                    .chatMessageReceived(Skype.chat(other).send("elsewhere"));
        }
        File registered = new File(System.getenv("STUBS_SERVICES_DATA"), "records-registered");
        // The file may not exist before the first registered record, so the count then starts at
        // 0.
        long count = registered.exists() ? Long.parseLong(FileUtils.readFileToString(registered, "UTF-8").trim()) : 0;
        // over 10 s, so the record counts toward the month and is registered with the app's server
        long month = Settings.getRecordsNumberThisMonth();
        Thread.sleep(10500);
        processor.process("stop");
        // setRecordsNumber is read before the stop answer. answer drops everything up to its
        // match, so reading the stop answer first would discard this one.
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
        // The mp3 file is named after the record's title.
        assertEquals(mp3.getName(), record.getString("title") + ".mp3");
        AudioFile audio = null;
        // Polls up to 100 × 200 ms, 20 s, until the mp3 parses and carries a non-empty title tag.
        // Reading can fail or find no tag until the file is finished.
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
        // The mp3's track length, in whole seconds, must lie within 1 s of callLength.
        assertEquals(record.getInt("callLength"), audio.getAudioHeader().getTrackLength(), 1);

        // Removing the call and chat files ends the call, so the next test starts without one; the
        // half second lets the recorder notice.
        new File(skypeDir, "call").delete();
        new File(skypeDir, "chat").delete();
        Thread.sleep(500);
    }

    @Test
    public void stopDuringTheWaitForACallEndsIt() throws Exception {
        // The first stop arrives while start still waits for a call. The call written afterwards
        // must not start a recording, and a second stop is refused since nothing runs.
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

    @Test
    public void participantsPollOutlivesChangesToTheCallList() throws Exception {
        write("call", "frank\n");
        // Waits, with no time limit, until the written call shows among the active calls.
        while (Skype.getAllActiveCalls().length == 0) {
            Thread.sleep(100);
        }
        Call call = Skype.getAllActiveCalls()[0];
        // calls come and go while the poll walks the list
        for (long end = System.currentTimeMillis() + 1500; System.currentTimeMillis() < end; ) {
            recorder.processedCalls.add(call);
            recorder.processedCalls.clear();
        }
        boolean polling = false;
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            polling |= thread.getName().equals("check-participants-thread");
        }
        assertTrue(polling);

        new File(skypeDir, "call").delete();
        Thread.sleep(500);
    }

    @Test
    public void recordsAVideoOfTheCallsWindowWithTheMp3BesideIt() throws Exception {
        JFrame window = window();
        // With the 320×240 window, a height of 120 gives a width of 120 × 320 / 240 = 160, as
        // asserted below.
        Settings.setVideoHeight(120);
        Settings.setOptRecordVideo(true);
        write("call", "dave\n");
        processor.process("start");
        while (!recorder.isStarted()) {
            Thread.sleep(100);
        }
        Thread.sleep(2000);
        processor.process("stop");
        JSONObject record = answer("[ok]: stopped recording!");
        Settings.setOptRecordVideo(false);
        new File(skypeDir, "call").delete();

        assertEquals("Video", record.getString("type"));
        File mp4 = new File(record.getString("filePath"));
        Metadata video = null;
        // Polls up to 100 × 200 ms, 20 s, until Metadata can read the mp4 without an IOException.
        for (int i = 0; i < 100 && video == null; i++) {
            Thread.sleep(200);
            try {
                video = new Metadata(mp4, null);
            } catch (IOException e) {
                // not written yet
            }
        }
        window.dispose();
        // An mp3 with the same base name is expected beside the mp4.
        assertTrue(new File(FileHelper.changeExtension(mp4.getPath(), ".mp3")).exists());
        assertEquals(ICodec.ID.CODEC_ID_H264, video.getCodec());
        assertEquals(160, video.getWidth());
        assertEquals(120, video.getHeight());
        assertEquals(16000, video.getSampleRate());
        // Duration is in microseconds; dividing by 1000000.0 gives seconds to compare with
        // callLength within 1 s.
        assertEquals(record.getInt("callLength"), video.getDuration() / 1000000.0, 1);
        FFmpegFrameGrabber grabber = new FFmpegFrameGrabber(mp4);
        grabber.start();
        BufferedImage frame = new Java2DFrameConverter().convert(grabber.grabImage());
        grabber.close();
        // The centre pixel (80, 60) of the 160×120 frame lies inside the red window. Masking with
        // 0xe0e0e0 drops the low five bits of each channel, so small colour shifts from encoding
        // still match.
        assertEquals(Color.RED.getRGB() & 0xe0e0e0, frame.getRGB(80, 60) & 0xe0e0e0);
    }

    @Test
    public void snapshotsOfTheCallsWindowMakeARecord() throws Exception {
        JFrame window = window();
        write("call", "erin\n");
        processor.process("{\"commandName\":\"snapshot\",\"action\":\"make\"}");
        answer("[ok]: snapshot");
        processor.process("{\"commandName\":\"snapshot\",\"action\":\"make\"}");
        answer("[ok]: snapshot");
        processor.process("[ok]: stopped call");
        // Two snapshots were taken; the answer read here carries the record they make up.
        JSONObject record = answer("[ok]: snapshot");
        new File(skypeDir, "call").delete();
        window.dispose();

        assertEquals("Snapshot", record.getString("type"));
        String folder = "\"filePath\":" + JSONObject.quote(record.getString("filePath"));
        processor.process("{\"commandName\":\"snapshot\",\"action\":\"get-files\"," + folder + "}");
        JSONArray files = answer("[ok]: snapshot").getJSONArray("filePaths");
        // The two make commands left two images. Each is 240 pixels high, the window's own height.
        assertEquals(2, files.length());
        assertEquals(240, ImageIO.read(new File(files.getString(0))).getHeight());
        processor.process("{\"commandName\":\"snapshot\",\"action\":\"exists\"," + folder + "}");
        assertTrue(answer("[ok]: snapshot").getBoolean("exists"));
        processor.process("{\"commandName\":\"snapshot\",\"action\":\"remove-files\"," + folder + "}");
        answer("[ok]: snapshot");
        Thread.sleep(500);
        assertFalse(new File(record.getString("filePath")).exists());
    }

    @Test
    public void deleteRemovesAllFilesOfARecord() throws Exception {
        String name = "Call 2000.01.01 00.00.00";
        // Five files share the record's name: the mp3, the mp4, the -audio.mp4, the log, and an
        // image in a snapshot folder named after the record. Deleting by the mp4's path must
        // remove all of them and the snapshot folder itself.
        File[] files = {new File(Settings.getStoreFolder(), name + ".mp3"), new File(Settings.getStoreFolder(), name + ".mp4"),
                new File(Settings.getStoreFolder(), name + "-audio.mp4"), new File(Settings.getLogsFolder(), name + ".log"),
                new File(Settings.getSnapFolder() + name, "1.jpg")};
        for (File file : files) {
            file.getParentFile().mkdirs();
            file.createNewFile();
        }
        processor.process("{\"commandName\":\"delete\",\"filePath\":" + JSONObject.quote(files[1].getPath()) + "}");
        Thread.sleep(1000);
        for (File file : files) {
            assertFalse(file.getPath(), file.exists());
        }
        assertFalse(files[4].getParentFile().exists());
    }

    /**
     * A red window titled "Skype" at 100,100, 320x240
     */
    private static JFrame window() throws Exception {
        JFrame window = new JFrame("Skype");
        window.getContentPane().setBackground(Color.RED);
        window.setBounds(100, 100, 320, 240);
        window.setVisible(true);
        Thread.sleep(500);
        return window;
    }

    private static void write(String name, String text) throws Exception {
        // Replaces the whole file each time, so a later write of call describes the current call
        // alone.
        Files.write(new File(skypeDir, name).toPath(), text.getBytes("UTF-8"));
    }

    /**
     * Waits for the answer with this message and takes it and the answers before it.
     */
    private static JSONObject answer(String message) throws Exception {
        // BEGIN>> and <<END frame each answer, and the lazy .*? stops at the first <<END so
        // adjacent frames stay separate. Deleting up to the match's end also drops earlier frames
        // with other messages.
        Pattern frame = Pattern.compile("BEGIN>>(.*?)<<END");
        // Up to 100 passes of 100 ms, 10 s in all. Each pass rescans the whole buffer, since new
        // answers can arrive between passes.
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
