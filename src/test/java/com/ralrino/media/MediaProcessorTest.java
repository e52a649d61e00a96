/*
 * Tests two static helpers of MediaProcessor: mixing 16-bit sample buffers, and finding the bounds
 * of a visible window whose title names a conversation type.
 */
package com.ralrino.media;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;

import com.ralrino.conversation.ConversationType;

import java.awt.Rectangle;
import java.util.Arrays;

import javax.swing.JFrame;

import org.junit.Test;

public class MediaProcessorTest {

    @Test
    public void mixSumsTheSidesClipsAndKeepsTheLongerOne() {
        // 16, 32767, -32768, 5 and 32, 1, -1 (16-bit little-endian)
        byte[] output = {0x10, 0x00, (byte) 0xff, 0x7f, 0x00, (byte) 0x80, 0x05, 0x00};
        byte[] mic = {0x20, 0x00, 0x01, 0x00, (byte) 0xff, (byte) 0xff};
        // Sample by sample: 16 + 32 = 48, 32767 + 1 clips to 32767 and -32768 - 1 clips to -32768.
        // The fourth output sample, 5, has no mic partner and stays as it is.
        assertArrayEquals(new short[] {48, 32767, -32768, 5}, MediaProcessor.mix(Arrays.asList(output, mic)));
    }

    @Test
    public void findWindowTakesAVisibleWindowWhoseTitleNamesTheType() throws Exception {
        JFrame window = new JFrame("Call - Viber");
        window.setBounds(40, 30, 200, 100);
        window.setVisible(true);
        // The half-second pause gives the window time to become visible before it is looked up;
        // the same pause after hiding it lets it disappear.
        Thread.sleep(500);
        assertEquals(new Rectangle(40, 30, 200, 100), MediaProcessor.findWindow(ConversationType.VIBER));
        assertNotEquals(new Rectangle(40, 30, 200, 100), MediaProcessor.findWindow(ConversationType.SKYPE));
        window.setVisible(false);
        Thread.sleep(500);
        assertNull(MediaProcessor.findWindow(ConversationType.VIBER));
        window.dispose();
    }
}
