/*
 * Test helper that routes command answers into a StringWriter and splits the text written there
 * into decoded frames. install must run before the commands whose answers are wanted; decode and
 * last then read whatever the writer holds.
 */
package com.ralrino.terminal;

import com.ralrino.terminal.commands.Command;

import java.io.StringWriter;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * Catches the answers that commands send to the client, decoded.
 */
public class Frames {

    private static final String BEGIN = "BEGIN>>";
    private static final String END = "<<END";

    public static StringWriter install() throws Exception {
        StringWriter writer = new StringWriter();
        Field field = Terminal.class.getDeclaredField("responseWriter");
        field.setAccessible(true);
        field.set(null, writer);
        return writer;
    }

    public static List<String> decode(CharSequence text) {
        List<String> frames = new ArrayList<String>();
        String rest = text.toString();
        int begin;
        // Only complete frames are taken. Text after a BEGIN>> with no <<END yet is left out, so a
        // frame still being written is not decoded half done.
        while ((begin = rest.indexOf(BEGIN)) >= 0 && rest.indexOf(END, begin) >= 0) {
            int end = rest.indexOf(END, begin);
            frames.add(Command.decode(rest.substring(begin + BEGIN.length(), end)));
            rest = rest.substring(end + END.length());
        }
        return frames;
    }

    /**
     * The last JSON answer whose message is the given one, or null.
     */
    public static JSONObject last(StringWriter writer, String message) {
        JSONObject found = null;
        for (String frame : decode(writer.getBuffer())) {
            // Frames not starting with { are skipped, since some answers are plain text rather
            // than JSON. A later matching frame replaces an earlier one.
            if (frame.startsWith("{") && message.equals(new JSONObject(frame).optString("message"))) {
                found = new JSONObject(frame);
            }
        }
        return found;
    }
}
