/*
 * Checks that CryptUtil.encrypt changes the text and that decrypt restores it exactly, including
 * the non-ASCII ü.
 */
package com.ralrino.tools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import org.junit.Test;

public class CryptUtilTest {

    @Test
    public void decryptGivesBackWhatWasEncrypted() throws Exception {
        String text = "{\"time\":1,\"email\":\"ü@example.com\"}";

        String encrypted = CryptUtil.encrypt(text);

        assertNotEquals(text, encrypted);
        assertEquals(text, CryptUtil.decrypt(encrypted));
    }
}
