/*
 * Builds two media files once per class with Xuggler: a 4 s, 160x120 H.264/AAC video of 100 black
 * frames and a 2 s mono MP3. It then drives EditorCommand's actions through run, which returns the
 * last editor answer frame. The tests cover the static adjust of cut parts, metadata, a rendered
 * frame with titles and subtitles, and an edit that cuts, adds titles, replaces the sound and
 * shifts chat times. They also cover a no-op edit, a missing file, and play stopped from another
 * thread. request leaves its JSON unclosed, so each test appends fields and the closing brace
 * itself.
 */
package com.ralrino.terminal.commands;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.ralrino.media.Metadata;
import com.ralrino.media.editor.Part;
import com.ralrino.terminal.Frames;
import com.xuggle.mediatool.IMediaWriter;
import com.xuggle.mediatool.ToolFactory;
import com.xuggle.xuggler.ICodec;
import com.xuggle.xuggler.IRational;

import java.awt.Frame;
import java.awt.GraphicsEnvironment;
import java.awt.Point;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import javax.imageio.ImageIO;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Assume;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** The editor's actions on a 4 s MP4 (160x120, stereo tone) and a 2 s mono MP3. */
public class EditorCommandTest {
    private static final TemporaryFolder FOLDER = new TemporaryFolder();
    /**
     * Recording start in milliseconds; the chat message at RECORDED + 1500 lies 1.5 s into the
     * record.
     */
    private static final long RECORDED = 1000000000L;
    private static File video;
    private static File audio;

    @BeforeClass
    public static void makeMedia() throws Exception {
        FOLDER.create();
        video = FOLDER.newFile("call.mp4");
        audio = FOLDER.newFile("voice.mp3");
        IMediaWriter writer = ToolFactory.makeWriter(video.getPath());
        writer.addVideoStream(0, 0, ICodec.ID.CODEC_ID_H264, IRational.make(25, 1), 160, 120);
        writer.addAudioStream(1, 0, ICodec.ID.CODEC_ID_AAC, 2, 44100);
        // 100 frames at 40 ms (25 fps) make 4 s; each carries 3528 samples, 1764 stereo sample
        // pairs, which is 44100 / 25, one frame's worth of sound.
        for (int i = 0; i < 100; i++) {
            writer.encodeVideo(0, new BufferedImage(160, 120, BufferedImage.TYPE_3BYTE_BGR), i * 40, TimeUnit.MILLISECONDS);
            writer.encodeAudio(1, tone(1764 * 2));
        }
        writer.close();
        writer = ToolFactory.makeWriter(audio.getPath());
        writer.addAudioStream(0, 0, ICodec.ID.CODEC_ID_MP3, 1, 22050);
        // 44100 samples at 22050 Hz mono make 2 s.
        writer.encodeAudio(0, tone(44100));
        writer.close();
    }

    private static short[] tone(int length) {
        short[] samples = new short[length];
        // A sine with a period of about 62.8 samples and amplitude 8000, well inside the short
        // range; every call yields the same values.
        for (int i = 0; i < length; i++) samples[i] = (short) (8000 * Math.sin(i / 10.0));
        return samples;
    }

    private static JSONObject run(EditorCommand command, String json) throws Exception {
        StringWriter answers = Frames.install();
        command.process(new Request(new JSONObject(json)));
        // Returns the last frame carrying EDITOR_ANSWER among those written to this writer during
        // the request.
        return Frames.last(answers, Command.EDITOR_ANSWER);
    }

    private static String request(String action, String video) {
        // The string stops after messages without a closing brace; duration and parts are defaults
        // that tests change by string replacement.
        return "{'commandName':'editor','action':'" + action + "','videoFile':'" + video + "','recorded':" + RECORDED
                + ",'titles':'My call','embed':true,'duration':2000,'parts':[]"
                + ",'messages':[{'sender':'bob','text':'hi <b>all</b>','time':" + (RECORDED + 1500) + "}]";
    }

    @Test
    public void adjustPutsLaterPartsOnTheSourceTimeline() {
        // Cut 0-2 s, then 5-7 s of what was left: the source loses 7-9 s.
        List<Part> parts = EditorCommand.adjust(new ArrayList<Part>(Arrays.asList(new Part(0, 2), new Part(5, 7))));
        // After 0-2 s is removed, a cut at 5-7 s of the remainder lies 2 s later on the source: 5
        // + 2 = 7 and 7 + 2 = 9.
        assertEquals(new Part(7, 9), parts.get(1));
    }

    @Test
    public void metadataAnswersDurationSizeAndPicture() throws Exception {
        JSONObject answer = run(new EditorCommand(null), request("metadata", video.getPath()) + "}");
        // 100 frames at 40 ms, with 100 ms allowed for codec framing.
        assertEquals(4000, answer.getLong("duration"), 100);
        assertEquals(160, answer.getInt("width"));
        assertEquals(120, answer.getInt("height"));
        // The answered url is a local file path to a preview image at the video's width.
        assertEquals(160, ImageIO.read(new File(answer.getString("url"))).getWidth());
    }

    @Test
    public void showAnswersTheFrameWithTitlesAndSubtitles() throws Exception {
        JSONObject answer = run(new EditorCommand(null), request("show", video.getPath()) + "}");
        BufferedImage image = ImageIO.read(new File(answer.getString("url")));
        assertEquals(120, image.getHeight());
        // The black frame gets white titles in the middle and the message at the bottom.
        assertTrue(hasWhite(image, 40, 80));
        assertTrue(hasWhite(image, 100, 120));
    }

    private static boolean hasWhite(BufferedImage image, int fromY, int toY) {
        for (int y = fromY; y < toY; y++)
            for (int x = 0; x < image.getWidth(); x++)
                if ((image.getRGB(x, y) & 0xffffff) == 0xffffff) return true;
        return false;
    }

    @Test
    public void editCutsAddsTitlesReplacesSoundAndShiftsMessages() throws Exception {
        // The parts are given as strings and mark a cut from 0.5 s to 1 s.
        JSONObject answer = run(new EditorCommand(null), request("edit", video.getPath())
                .replace("'parts':[]", "'parts':['500','1000']") + ",'audioFile':'" + audio.getPath() + "'}");
        // 4 s less the 0.5 s part plus 3 s of titles, with the mono MP3 as its sound.
        File edited = new File(answer.getString("filePath"));
        assertTrue(edited.getName().endsWith("call-temp.mp4"));
        Metadata metadata = new Metadata(edited, null);
        // Expects 6.5 s in microseconds, within 0.2 s.
        assertEquals(TimeUnit.MILLISECONDS.toMicros(4000 - 500 + 3000), metadata.getDuration(), 200000);
        // One channel shows that the sound came from the mono MP3, not the stereo source.
        assertEquals(1, metadata.getChannels());
        JSONArray messages = answer.getJSONArray("messages");
        // The message at 1.5 s moves back by the 0.5 s cut and forward by 3 s of titles, ending at
        // RECORDED + 4000.
        assertEquals(RECORDED + 1500 - 500 + 3000, messages.getJSONObject(0).getLong("time"));
    }

    @Test
    public void editWithNothingToDoAnswersTheOriginal() throws Exception {
        // Without titles and with embed off there is nothing to cut, title or replace, so the
        // answer points at the source file itself, compared by canonical path.
        JSONObject answer = run(new EditorCommand(null), request("edit", video.getPath())
                .replace("'titles':'My call','embed':true", "'embed':false") + "}");
        assertEquals(video.getCanonicalPath(), answer.getString("filePath"));
    }

    @Test
    public void editOfAMissingVideoAnswersAnError() throws Exception {
        JSONObject answer = run(new EditorCommand(null), request("edit", video.getPath() + ".gone") + "}");
        // The error code is searched for in the whole answer text, whichever field carries it.
        assertTrue(answer.toString().contains("#editor.error.exist"));
    }

    @Test
    public void stopEndsPlay() throws Exception {
        // Skipped without a display, since play opens an AWT window.
        Assume.assumeFalse(GraphicsEnvironment.isHeadless());
        // A 12 s record as the recorder writes it: its first picture 0.4 s in, its sound after all the pictures.
        File record = FOLDER.newFile("record.mp4");
        IMediaWriter writer = ToolFactory.makeWriter(record.getPath());
        writer.addVideoStream(0, 0, ICodec.ID.CODEC_ID_H264, IRational.make(25, 1), 160, 120);
        writer.addAudioStream(1, 0, ICodec.ID.CODEC_ID_AAC, 1, 16000);
        // Pictures start at frame 10, i.e. 400 ms in, and the last one falls at 299 * 40 = 11.96
        // s; the 12 s of 16 kHz mono sound is written after all of them.
        for (int i = 10; i < 300; i++)
            writer.encodeVideo(0, new BufferedImage(160, 120, BufferedImage.TYPE_3BYTE_BGR), i * 40, TimeUnit.MILLISECONDS);
        writer.encodeAudio(1, tone(16000 * 12));
        writer.close();
        final EditorCommand command = new EditorCommand(null);
        final String play = request("play", record.getPath()) + ",'x':30,'y':40,'width':160,'height':120}";
        // play blocks while the media runs, so it gets its own thread and the test can inspect the
        // window meanwhile.
        Thread player = new Thread() {
            public void run() {
                command.process(new Request(new JSONObject(play)));
            }
        };
        player.start();
        Thread.sleep(1000);
        // Still playing in real time, in a window at the request's place.
        assertTrue(player.isAlive());
        // Frame.getFrames lists every frame made in the JVM; the first is taken as the player's
        // window, as this test makes no other.
        Frame window = Frame.getFrames()[0];
        assertTrue(window.isVisible());
        assertEquals(new Point(30, 40), window.getLocation());
        // stop goes to the same command instance from the test thread while play is still running.
        command.process(new Request(new JSONObject(request("stop", video.getPath()) + "}")));
        // Waits at most 2 s for play to return.
        player.join(2000);
        assertTrue(!player.isAlive());
        assertTrue(!window.isVisible());
    }
}
