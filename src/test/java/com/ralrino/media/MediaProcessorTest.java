package com.ralrino.media;

import static org.junit.Assert.assertArrayEquals;

import java.util.Arrays;

import org.junit.Test;

public class MediaProcessorTest {

    @Test
    public void mixSumsTheSidesClipsAndKeepsTheLongerOne() {
        // 16, 32767, -32768, 5 and 32, 1, -1 (16-bit little-endian)
        byte[] output = {0x10, 0x00, (byte) 0xff, 0x7f, 0x00, (byte) 0x80, 0x05, 0x00};
        byte[] mic = {0x20, 0x00, 0x01, 0x00, (byte) 0xff, (byte) 0xff};
        assertArrayEquals(new short[] {48, 32767, -32768, 5}, MediaProcessor.mix(Arrays.asList(output, mic)));
    }
}
