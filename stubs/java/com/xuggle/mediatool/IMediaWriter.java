// Stand-in for Xuggler on FFmpeg through JavaCV: encodes pictures and samples into a file whose name picks the container.
package com.xuggle.mediatool;

import com.xuggle.mediatool.event.IAudioSamplesEvent;
import com.xuggle.mediatool.event.IVideoPictureEvent;
import com.xuggle.xuggler.IAudioSamples;
import com.xuggle.xuggler.ICodec;
import com.xuggle.xuggler.IRational;

import java.awt.image.BufferedImage;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.ShortBuffer;
import java.util.concurrent.TimeUnit;

import org.bytedeco.javacv.FFmpegFrameRecorder;
import org.bytedeco.javacv.FrameRecorder;
import org.bytedeco.javacv.Java2DFrameConverter;

/**
 * As a listener it encodes the pictures and samples forwarded to it. Video frames go to the frame
 * slot of their time stamp (a frame whose slot is already written is dropped); audio gaps before a
 * time stamp are filled with silence.
 */
public class IMediaWriter extends MediaToolAdapter {
    private final FFmpegFrameRecorder recorder;
    private final Java2DFrameConverter converter = new Java2DFrameConverter();
    private boolean started;
    private long audioFrames;

    IMediaWriter(String url) {
        recorder = new FFmpegFrameRecorder(url, 0);
    }

    /**
     * The streamIndex and streamId arguments are ignored in this stub, so the one recorder gets a
     * single video and a single audio stream. Xuggler instead ties each encode call to the stream
     * added under that index.
     */
    public void addVideoStream(int streamIndex, int streamId, ICodec.ID codec, IRational frameRate, int width, int height) {
        recorder.setVideoCodec(codec.ffmpegId);
        recorder.setFrameRate(frameRate.getDouble());
        recorder.setImageWidth(width);
        recorder.setImageHeight(height);
    }

    public void addAudioStream(int streamIndex, int streamId, ICodec.ID codec, int channels, int sampleRate) {
        recorder.setAudioCodec(codec.ffmpegId);
        recorder.setAudioChannels(channels);
        recorder.setSampleRate(sampleRate);
    }

    public void encodeVideo(int streamIndex, BufferedImage image, long timeStamp, TimeUnit unit) {
        long micros = unit.toMicros(timeStamp);
        try {
            start();
            if (Math.round(micros * recorder.getFrameRate() / 1000000) < recorder.getFrameNumber())
                return;
            if (image.getType() != BufferedImage.TYPE_3BYTE_BGR) {
                BufferedImage bgr = new BufferedImage(image.getWidth(), image.getHeight(), BufferedImage.TYPE_3BYTE_BGR);
                bgr.getGraphics().drawImage(image, 0, 0, null);
                image = bgr;
            }
            recorder.setTimestamp(micros);
            recorder.record(converter.convert(image));
        } catch (FrameRecorder.Exception e) {
            throw new RuntimeException(e);
        }
    }

    /** Interleaved 16-bit samples right after the ones written before. */
    public void encodeAudio(int streamIndex, short[] samples) {
        try {
            start();
            recorder.recordSamples(recorder.getSampleRate(), recorder.getAudioChannels(), ShortBuffer.wrap(samples));
            audioFrames += samples.length / recorder.getAudioChannels();
        } catch (FrameRecorder.Exception e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * This method is private in this stub, unlike Xuggler's public encodeAudio that takes a time
     * stamp. Here the stamp only decides how much silence goes before the samples.
     */
    private void encodeAudio(int streamIndex, short[] samples, long timeStamp, TimeUnit unit) {
        long gap = unit.toMicros(timeStamp) * recorder.getSampleRate() / 1000000 - audioFrames;
        if (gap > 0)
            encodeAudio(streamIndex, new short[(int) gap * recorder.getAudioChannels()]);
        encodeAudio(streamIndex, samples);
    }

    @Override
    public void onVideoPicture(IVideoPictureEvent event) {
        encodeVideo(0, event.getPicture().getImage(), event.getTimeStamp(), TimeUnit.MICROSECONDS);
    }

    @Override
    public void onAudioSamples(IAudioSamplesEvent event) {
        IAudioSamples samples = event.getAudioSamples();
        short[] pcm = new short[samples.getSize() / 2];
        ByteBuffer.wrap(samples.getData().getByteArray(0, samples.getSize())).order(ByteOrder.LITTLE_ENDIAN)
                .asShortBuffer().get(pcm);
        encodeAudio(1, pcm, samples.getTimeStamp(), TimeUnit.MICROSECONDS);
    }

    /** Finishes the file. */
    public void close() {
        try {
            start();
            recorder.close();
        } catch (FrameRecorder.Exception e) {
            throw new RuntimeException(e);
        }
    }

    private void start() throws FrameRecorder.Exception {
        if (!started) {
            recorder.start();
            started = true;
        }
    }
}
