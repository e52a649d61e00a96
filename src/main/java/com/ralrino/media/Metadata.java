package com.ralrino.media;

import com.xuggle.xuggler.ICodec;

import java.io.File;
import java.io.IOException;

import javax.sound.sampled.AudioFormat;

import org.bytedeco.javacv.FFmpegFrameGrabber;

/**
 * Codec and size of the video, channels and sample rate of the audio (the audio file's when one is
 * given, else the video's own sound), and the duration in microseconds (the video's, else the
 * audio's).
 */
public class Metadata {
    private ICodec.ID codec = ICodec.ID.CODEC_ID_NONE;
    private int width;
    private int height;
    private int channels;
    private int sampleRate;
    private long duration;

    public ICodec.ID getCodec() {
        return codec;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public int getChannels() {
        return channels;
    }

    public int getSampleRate() {
        return sampleRate;
    }

    public long getDuration() {
        return duration;
    }

    /**
     * 16-bit signed little endian PCM, as the readers hand out samples.
     */
    public AudioFormat getAudioFormat() {
        return new AudioFormat(getSampleRate(), 16, getChannels(), true, false);
    }

    public Metadata(File video, File audio) throws IOException {
        if (video != null) {
            FFmpegFrameGrabber grabber = open(video);
            for (ICodec.ID id : ICodec.ID.values()) {
                if (id.ffmpegId == grabber.getVideoCodec())
                    codec = id;
            }
            width = grabber.getImageWidth();
            height = grabber.getImageHeight();
            channels = grabber.getAudioChannels();
            sampleRate = grabber.getSampleRate();
            duration = grabber.getLengthInTime();
            grabber.close();
        }
        if (audio != null) {
            FFmpegFrameGrabber grabber = open(audio);
            channels = grabber.getAudioChannels();
            sampleRate = grabber.getSampleRate();
            if (video == null)
                duration = grabber.getLengthInTime();
            grabber.close();
        }
    }

    private static FFmpegFrameGrabber open(File file) throws IOException {
        FFmpegFrameGrabber grabber = new FFmpegFrameGrabber(file);
        grabber.start();
        return grabber;
    }
}
