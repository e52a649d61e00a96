/*
 * Connects through HangoutsCommand with a skypeId, then sends disconnect with the returned token
 * twice. The first disconnect must succeed and the second must answer an error. run installs a
 * fresh writer and parses the first answer frame.
 */
package com.ralrino.terminal.commands;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.ralrino.terminal.Frames;

import java.io.StringWriter;

import org.json.JSONObject;
import org.junit.Test;

/**
 * Needs the services stand-in and the browser stand-in (stubs/env.sh).
 */
public class HangoutsCommandTest {

    private JSONObject run(JSONObject request) throws Exception {
        StringWriter answers = Frames.install();
        new HangoutsCommand(null).process(new Request(request));
        return new JSONObject(Frames.decode(answers.getBuffer()).get(0));
    }

    @Test
    public void connectsAndDisconnects() throws Exception {
        JSONObject connected = run(new JSONObject().put("action", "connect").put("skypeId", "live:test.user"));
        assertEquals("[ok] hangouts", connected.getString("message"));
        assertFalse(connected.toString(), connected.has("error"));

        // The same request object is sent for both disconnects.
        JSONObject disconnect = new JSONObject().put("action", "disconnect").put("token", connected.getString("token"));
        JSONObject disconnected = run(disconnect);
        assertFalse(disconnected.toString(), disconnected.has("error"));
        // the token is revoked, so a second revoke is refused
        assertTrue(run(disconnect).has("error"));
    }
}
