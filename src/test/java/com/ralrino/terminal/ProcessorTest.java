package com.ralrino.terminal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.ralrino.Settings;
import com.ralrino.skype.Recorder;
import com.ralrino.terminal.commands.Command;

import java.io.StringWriter;

import org.json.JSONObject;
import org.junit.Test;

public class ProcessorTest {

    @Test
    public void statusSettingAndUnknownCommands() throws Exception {
        StringWriter writer = Frames.install();
        Processor processor = new Processor(new Recorder());

        processor.process("setting optRecordVideo true");
        processor.process("status");
        processor.process("foo");

        assertTrue(Settings.getOptRecordVideo());
        JSONObject info = Frames.last(writer, Command.INFO);
        assertFalse(info.getBoolean("started"));
        assertFalse(info.getBoolean("recording"));
        assertEquals("[error]: " + Command.UNKNOWN_COMMAND, new JSONObject(Frames.decode(writer.getBuffer()).get(1)).getString("message"));
        Settings.setOptRecordVideo(false);
    }
}
