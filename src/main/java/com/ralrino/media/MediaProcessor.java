package com.ralrino.media;

import com.ralrino.conversation.ConversationType;
import com.ralrino.mp3.Mp3TagWriter;
import com.ralrino.skype.CallTracker;
import com.ralrino.skype.Recorder;
import com.ralrino.skype.StreamProcessor;
import com.xuggle.mediatool.IMediaWriter;
import com.xuggle.mediatool.ToolFactory;
import com.xuggle.xuggler.ICodec;

import java.awt.Rectangle;
import java.awt.Toolkit;
import java.io.File;
import java.util.List;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

/**
 * Turns the PCM that the stream processor keeps into the record's media files.
 */
public class MediaProcessor {
    private static final Logger LOGGER = Logger.getLogger(MediaProcessor.class);

    private static final int SAMPLE_RATE = 16000;

    private static MediaProcessor instance;

    private StreamProcessor streamProcessor;
    private Recorder recorder;

    private MediaProcessor(StreamProcessor streamProcessor, Recorder recorder) {
        this.streamProcessor = streamProcessor;
        this.recorder = recorder;
    }

    /**
     * The first call makes the one instance; later calls return it whatever they pass.
     */
    public static synchronized MediaProcessor getInstance(StreamProcessor streamProcessor, Recorder recorder) {
        if (instance == null) {
            instance = new MediaProcessor(streamProcessor, recorder);
        }
        return instance;
    }

    /**
     * Encodes both sides of the call, mixed, into a mono MP3 and tags it with the record's name as
     * title and the participants as comment.
     */
    public void writeAudio(String filePath) {
        short[] samples = mix(streamProcessor.getData());
        LOGGER.info("Encoding " + samples.length + " samples to " + filePath);
        IMediaWriter writer = ToolFactory.makeWriter(filePath);
        writer.addAudioStream(0, 0, ICodec.ID.CODEC_ID_MP3, 1, SAMPLE_RATE);
        writer.encodeAudio(0, samples);
        writer.close();

        CallTracker callTracker = recorder.getCallTracker();
        String title = FilenameUtils.removeExtension(new File(filePath).getName());
        String comment;
        synchronized (callTracker.getParticipants()) {
            comment = StringUtils.join(callTracker.getParticipants(), ", ");
        }
        new Mp3TagWriter().writeTags(filePath, callTracker, title, comment);
    }

    /**
     * Sums the 16-bit little-endian samples of all sides, clipped to the 16-bit range. A shorter
     * side is silent after its end.
     */
    static short[] mix(List<byte[]> sides) {
        int length = 0;
        for (byte[] side : sides) {
            length = Math.max(length, side.length / 2);
        }
        short[] samples = new short[length];
        for (int i = 0; i < length; i++) {
            int sum = 0;
            for (byte[] side : sides) {
                if (2 * i + 1 < side.length) {
                    sum += (side[2 * i] & 0xff) | (side[2 * i + 1] << 8);
                }
            }
            samples[i] = (short) Math.max(Short.MIN_VALUE, Math.min(Short.MAX_VALUE, sum));
        }
        return samples;
    }

    /**
     * The video issue finds the conversation window; until then there is none.
     */
    public boolean hasConversation() {
        return false;
    }

    public void findConversationWindow() {
    }

    /**
     * @return Bounds of the open window of a conversation of this type, null when there is none
     */
    public static Rectangle findWindow(ConversationType type) {
        return null;
    }

    /**
     * @return Area of the conversation window, x and y -1 when there is none
     */
    public Rectangle getConversationArea() {
        return new Rectangle(-1, -1, 0, 0);
    }

    public static Rectangle getFullScreen() {
        return new Rectangle(Toolkit.getDefaultToolkit().getScreenSize());
    }
}
