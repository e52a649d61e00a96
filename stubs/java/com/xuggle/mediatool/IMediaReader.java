// Stand-in for Xuggler on FFmpeg through JavaCV: decodes a file packet by packet for its listeners.
package com.xuggle.mediatool;

import com.xuggle.mediatool.event.AudioSamplesEvent;
import com.xuggle.mediatool.event.VideoPictureEvent;
import com.xuggle.xuggler.IAudioSamples;
import com.xuggle.xuggler.IContainer;
import com.xuggle.xuggler.IError;
import com.xuggle.xuggler.IPixelFormat;
import com.xuggle.xuggler.IVideoPicture;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.ShortBuffer;

import org.bytedeco.javacv.FFmpegFrameGrabber;
import org.bytedeco.javacv.Frame;
import org.bytedeco.javacv.Java2DFrameConverter;

import static org.bytedeco.ffmpeg.global.avutil.AV_SAMPLE_FMT_S16;

public class IMediaReader extends MediaToolAdapter {
    private final FFmpegFrameGrabber grabber;
    private final IContainer container;
    private boolean opened;

    IMediaReader(String url) {
        grabber = new FFmpegFrameGrabber(url);
        grabber.setSampleFormat(AV_SAMPLE_FMT_S16);
        container = new IContainer(grabber);
    }

    /**
     * Opens the file on the first call, then decodes the next packet and hands its picture or
     * samples (time stamps in microseconds) to the listeners. Returns null, or an error at the end.
     */
    public IError readPacket() {
        try {
            if (!opened) {
                grabber.start();
                opened = true;
            }
            Frame frame = grabber.grab();
            if (frame == null)
                return new IError("end of file");
            if (frame.image != null) {
                IVideoPicture picture = new IVideoPicture(IPixelFormat.Type.BGR24,
                        new Java2DFrameConverter().convert(frame), frame.timestamp);
                onVideoPicture(new VideoPictureEvent(this, picture, frame.streamIndex));
            }
            if (frame.samples != null) {
                ShortBuffer pcm = (ShortBuffer) frame.samples[0];
                ByteBuffer bytes = ByteBuffer.allocate(pcm.remaining() * 2).order(ByteOrder.LITTLE_ENDIAN);
                bytes.asShortBuffer().put(pcm.duplicate());
                IAudioSamples samples = new IAudioSamples(bytes.array(), frame.timestamp);
                onAudioSamples(new AudioSamplesEvent(this, samples, frame.streamIndex));
            }
            return null;
        } catch (IOException e) {
            return new IError(e.getMessage());
        }
    }

    public IContainer getContainer() {
        return container;
    }

    public void close() {
        try {
            grabber.close();
        } catch (IOException ignored) {
        }
    }
}
