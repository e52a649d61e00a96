package com.ralrino.terminal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.ralrino.terminal.commands.Command;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.Writer;
import java.net.Socket;
import java.net.URLEncoder;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.Test;

/**
 * Starts the process as the UI does and talks to it over its socket.
 */
public class TerminalTest {

    @Test
    public void handshakeThenControlCommandsThenExit() throws Exception {
        File home = Files.createTempDirectory("home").toFile();
        File tmp = Files.createTempDirectory("tmp").toFile();
        Process process = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(),
                "-cp", System.getProperty("java.class.path"), Terminal.class.getName(), "8080",
                URLEncoder.encode(home.getPath(), "UTF-8"), URLEncoder.encode(tmp.getPath(), "UTF-8"), "480",
                "true", tmp.getPath()).redirectError(ProcessBuilder.Redirect.INHERIT).start();

        JSONObject ready = new JSONObject(Command.decode(
                new BufferedReader(new InputStreamReader(process.getInputStream())).readLine()));
        assertEquals(Command.READY_ACCEPT, ready.getString("message"));
        assertFalse(ready.getBoolean("hasAnotherProc"));
        assertEquals(30, ready.getInt("maxRecords"));
        assertTrue(ready.has("start-on-startup") && ready.has("minimize-on-startup"));

        Socket socket = new Socket("127.0.0.1", ready.getInt(Context.PORT));
        Writer writer = new java.io.OutputStreamWriter(socket.getOutputStream());
        for (String command : new String[] {"status", "foo", "exit"}) {
            writer.write(Command.encode(command) + "\n");
            writer.flush();
            Thread.sleep(500);
        }
        assertTrue(process.waitFor(20, TimeUnit.SECONDS));

        String received = new String(socket.getInputStream().readAllBytes());
        List<String> frames = Frames.decode(received);
        // the app's server refuses the logic, so the key dialog script comes instead
        assertTrue(frames.get(0).startsWith("license-logic:") && frames.get(0).endsWith("keyDialog.show()"));
        assertEquals(Command.INFO, new JSONObject(frames.get(1)).getString("message"));
        assertEquals("[error]: " + Command.UNKNOWN_COMMAND, new JSONObject(frames.get(2)).getString("message"));
        assertEquals(Command.BYE, new JSONObject(frames.get(3)).getString("message"));
        assertTrue(new File(home, "logs/system.log").exists());
    }
}
