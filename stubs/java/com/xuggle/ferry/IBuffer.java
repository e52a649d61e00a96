// Stand-in for Xuggler on FFmpeg through JavaCV: the bytes behind audio samples.
package com.xuggle.ferry;

import java.util.Arrays;

public class IBuffer {
    private final byte[] bytes;

    public IBuffer(byte[] bytes) {
        this.bytes = bytes;
    }

    public byte[] getByteArray(int offset, int length) {
        return Arrays.copyOfRange(bytes, offset, offset + length);
    }
}
