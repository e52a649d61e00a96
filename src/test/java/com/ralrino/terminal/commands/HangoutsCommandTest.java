package com.ralrino.terminal.commands;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.ralrino.terminal.Terminal;

import java.io.StringWriter;
import java.lang.reflect.Field;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;

/**
 * Needs the services stand-in and the browser stand-in (stubs/env.sh).
 */
public class HangoutsCommandTest {

    private final StringWriter answers = new StringWriter();

    @Before
    public void setUp() throws Exception {
        Field writer = Terminal.class.getDeclaredField("responseWriter");
        writer.setAccessible(true);
        writer.set(null, answers);
    }

    private JSONObject run(JSONObject request) {
        answers.getBuffer().setLength(0);
        new HangoutsCommand(null).process(new Request(request));
        String frame = answers.toString();
        return new JSONObject(Command.decode(frame.substring("BEGIN>>".length(), frame.length() - "<<END".length())));
    }

    @Test
    public void connectsAndDisconnects() {
        JSONObject connected = run(new JSONObject().put("action", "connect").put("skypeId", "live:test.user"));
        assertEquals("[ok] hangouts", connected.getString("message"));
        assertFalse(connected.toString(), connected.has("error"));

        JSONObject disconnect = new JSONObject().put("action", "disconnect").put("token", connected.getString("token"));
        JSONObject disconnected = run(disconnect);
        assertFalse(disconnected.toString(), disconnected.has("error"));
        // the token is revoked, so a second revoke is refused
        assertTrue(run(disconnect).has("error"));
    }
}
