// Stand-in for Xuggler on FFmpeg through JavaCV: interleaved 16-bit little endian PCM with a time stamp in microseconds.
package com.xuggle.xuggler;

import com.xuggle.ferry.IBuffer;

public class IAudioSamples {
    private final IBuffer data;
    private final int size;
    private long timeStamp;

    public IAudioSamples(byte[] pcm, long timeStamp) {
        this.data = new IBuffer(pcm);
        this.size = pcm.length;
        this.timeStamp = timeStamp;
    }

    public IBuffer getData() {
        return data;
    }

    /** Bytes. */
    public int getSize() {
        return size;
    }

    public long getTimeStamp() {
        return timeStamp;
    }

    public void setTimeStamp(long timeStamp) {
        this.timeStamp = timeStamp;
    }
}
