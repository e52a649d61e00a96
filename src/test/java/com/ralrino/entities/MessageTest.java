/*
 * Checks that a Message survives conversion to JSON text and back: the sender, the text with its
 * HTML tags untouched and the time in milliseconds all come back equal.
 */
package com.ralrino.entities;

import static org.junit.Assert.assertEquals;

import java.util.Date;

import org.junit.Test;

public class MessageTest {

    @Test
    public void jsonRoundTripKeepsSenderTextAndTime() {
        Message message = new Message("alice", "hello <b>bob</b>", new Date(1234567890L));

        Message parsed = Message.parse(new org.json.JSONObject(message.toJSON().toString()));

        assertEquals("alice", parsed.getSender());
        assertEquals("hello <b>bob</b>", parsed.getText());
        assertEquals(1234567890L, parsed.getTime().getTime());
    }
}
