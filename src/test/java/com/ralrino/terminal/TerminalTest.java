/*
 * Launches Terminal's main class in a separate JVM on the test's class path. It reads the first
 * line the process prints, a decoded JSON ready message that carries the socket port, then
 * connects on that port and sends encoded command lines. The tests check the handshake fields, the
 * answers to a few commands, that the process ends by itself without a client, and that startup
 * settings made in one run appear in the next run's ready line. The login items file goes through
 * STUBS_LOGIN_ITEMS and keeps its content from run to run.
 */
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
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.Test;

/**
 * Starts the process as the UI does and talks to it over its socket.
 */
public class TerminalTest {

    /** Starts the process with its login items (the osascript stand-in's) in the given file. */
    private static Process start(File home, File loginItems) throws Exception {
        File tmp = Files.createTempDirectory("tmp").toFile();
        // After the class name come 8080, the URL-encoded home and temporary paths, 480, true and
        // the raw temporary path. send connects to the port named in the ready line.
        ProcessBuilder builder = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(),
                "-cp", System.getProperty("java.class.path"), Terminal.class.getName(), "8080",
                URLEncoder.encode(home.getPath(), "UTF-8"), URLEncoder.encode(tmp.getPath(), "UTF-8"), "480",
                "true", tmp.getPath());
        builder.environment().put("STUBS_LOGIN_ITEMS", loginItems.getPath());
        // The child's error output joins the test's own, while its standard output stays a pipe
        // for ready to read.
        return builder.redirectError(ProcessBuilder.Redirect.INHERIT).start();
    }

    private static JSONObject ready(Process process) throws Exception {
        // Only the first line is read. It is an encoded answer, decoded before it is parsed as
        // JSON.
        return new JSONObject(Command.decode(
                new BufferedReader(new InputStreamReader(process.getInputStream())).readLine()));
    }

    /** Connects, sends the commands (the last one ends the process) and waits for the process to end. */
    private static Socket send(Process process, JSONObject ready, String... commands) throws Exception {
        Socket socket = new Socket("127.0.0.1", ready.getInt(Context.PORT));
        Writer writer = new java.io.OutputStreamWriter(socket.getOutputStream());
        for (String command : commands) {
            writer.write(Command.encode(command) + "\n");
            writer.flush();
            // Half a second between commands spaces them out, so each is taken as its own line.
            Thread.sleep(500);
        }
        // The last command must end the process within 20 s. The socket is returned still open, so
        // the caller can read everything the process wrote to it.
        assertTrue(process.waitFor(20, TimeUnit.SECONDS));
        return socket;
    }

    @Test
    public void handshakeThenControlCommandsThenExit() throws Exception {
        File home = Files.createTempDirectory("home").toFile();
        Process process = start(home, new File(home, "login-items"));

        JSONObject ready = ready(process);
        assertEquals(Command.READY_ACCEPT, ready.getString("message"));
        assertFalse(ready.getBoolean("hasAnotherProc"));
        assertEquals(30, ready.getInt("maxRecords"));
        assertTrue(ready.has("start-on-startup") && ready.has("minimize-on-startup"));

        Socket socket = send(process, ready, "status", "foo", "exit");
        // readAllBytes returns only once the process has ended and its side of the socket is
        // closed, so all four answers are there.
        String received = new String(socket.getInputStream().readAllBytes());
        List<String> frames = Frames.decode(received);
        // the app's server refuses the logic, so the key dialog script comes instead
        assertTrue(frames.get(0).startsWith("license-logic:") && frames.get(0).endsWith("keyDialog.show()"));
        assertEquals(Command.INFO, new JSONObject(frames.get(1)).getString("message"));
        assertEquals("[error]: " + Command.UNKNOWN_COMMAND, new JSONObject(frames.get(2)).getString("message"));
        assertEquals(Command.BYE, new JSONObject(frames.get(3)).getString("message"));
        // A system log is expected in the home folder's logs directory.
        assertTrue(new File(home, "logs/system.log").exists());
    }

    @Test
    public void withoutAClientTheProcessEndsAfterTheAcceptTimeout() throws Exception {
        File home = Files.createTempDirectory("home").toFile();
        Process process = start(home, new File(home, "login-items"));
        ready(process);
        // No client connects, so the process must exit on its own within 15 s; destroy only clears
        // up a process that did not.
        boolean ended = process.waitFor(15, TimeUnit.SECONDS);
        process.destroy();
        assertTrue(ended);
    }

    @Test
    public void startupSettingsShowInTheNextReadyLine() throws Exception {
        File home = Files.createTempDirectory("home").toFile();
        File loginItems = new File(home, "login-items");
        // Each start reports the flags that the settings sent to the start before it left.
        String[][] settings = {{"setting start-on-startup true"}, {"setting minimize-on-startup true"},
                {"setting start-on-startup false"}, {}};
        // Run 1 reports both false and turns start-on-startup on. Run 2 reports true, false and
        // turns minimize-on-startup on. Run 3 reports true, true and turns start-on-startup off.
        // Run 4 sends only exit and expects both false.
        boolean[][] flags = {{false, false}, {true, false}, {true, true}, {false, false}};
        for (int i = 0; i < settings.length; i++) {
            Process process = start(home, loginItems);
            JSONObject ready = ready(process);
            // copyOf adds one empty slot at the end, which then takes exit, so every run, even one
            // with no settings, ends its process.
            String[] commands = Arrays.copyOf(settings[i], settings[i].length + 1);
            commands[settings[i].length] = "exit";
            send(process, ready, commands);
            assertEquals(flags[i][0], ready.getBoolean("start-on-startup"));
            assertEquals(flags[i][1], ready.getBoolean("minimize-on-startup"));
        }
    }
}
