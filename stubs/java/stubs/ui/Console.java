// Stand-in for the desktop UI, a host we lack: a console that starts the background process as the
// UI does, connects to it, sends each line a person types and prints every answer decoded.
package stubs.ui;

import com.ralrino.terminal.commands.Command;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.Writer;
import java.net.Socket;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;

/**
 * Usage: Console [HOME [VIDEO_HEIGHT [USE_SKYPE_API]]]. The process gets the JVM options in the
 * environment variable TERMINAL_JAVA_OPTS. A temporary folder is kept while the console runs.
 */
public class Console {

    private static final String BEGIN = "BEGIN>>";
    private static final String END = "<<END";

    public static void main(String[] args) throws Exception {
        String home = args.length > 0 ? args[0] : new File(System.getProperty("user.home"), "call-recorder").getPath();
        String videoHeight = args.length > 1 ? args[1] : "480";
        String useSkypeApi = args.length > 2 ? args[2] : "true";
        File tmp = Files.createTempDirectory("call-recorder-tmp").toFile();
        tmp.deleteOnExit();
        new File(home).mkdirs();

        List<String> command = new ArrayList<String>();
        command.add(new File(System.getProperty("java.home"), "bin/java").getPath());
        String options = System.getenv("TERMINAL_JAVA_OPTS");
        if (options != null && !options.trim().isEmpty()) {
            command.addAll(Arrays.asList(options.trim().split("\\s+")));
        }
        command.addAll(Arrays.asList("-cp", System.getProperty("java.class.path"),
                "com.ralrino.terminal.Terminal", "8080", encode(new File(home).getAbsolutePath()),
                encode(tmp.getAbsolutePath()), videoHeight, useSkypeApi, tmp.getAbsolutePath()));
        Process process = new ProcessBuilder(command).redirectError(ProcessBuilder.Redirect.INHERIT).start();

        BufferedReader output = new BufferedReader(new InputStreamReader(process.getInputStream()));
        String ready = Command.decode(output.readLine());
        System.out.println(ready);
        if (ready == null || new JSONObject(ready).optBoolean("hasAnotherProc")) {
            return;
        }
        Socket socket = new Socket("127.0.0.1", new JSONObject(ready).getInt("port"));
        startPrinter(socket.getInputStream());

        Writer writer = new java.io.OutputStreamWriter(socket.getOutputStream(), StandardCharsets.UTF_8);
        BufferedReader input = new BufferedReader(new InputStreamReader(System.in));
        String line;
        while (process.isAlive() && (line = input.readLine()) != null) {
            if (!line.trim().isEmpty()) {
                writer.write(Command.encode(line.trim()) + "\n");
                writer.flush();
            }
        }
        process.waitFor();
        System.exit(0);
    }

    private static String encode(String path) throws Exception {
        return URLEncoder.encode(path, "UTF-8");
    }

    /**
     * Prints each frame decoded; the ping lines between frames are dropped. Ends the console when the
     * program closes the socket.
     */
    private static void startPrinter(final java.io.InputStream stream) {
        Thread printer = new Thread() {
            public void run() {
                try {
                    Reader reader = new InputStreamReader(stream, StandardCharsets.UTF_8);
                    StringBuilder buffer = new StringBuilder();
                    char[] chunk = new char[8192];
                    int read;
                    while ((read = reader.read(chunk)) >= 0) {
                        buffer.append(chunk, 0, read);
                        int begin;
                        int end;
                        while ((begin = buffer.indexOf(BEGIN)) >= 0 && (end = buffer.indexOf(END, begin)) >= 0) {
                            System.out.println(Command.decode(buffer.substring(begin + BEGIN.length(), end)));
                            System.out.flush();
                            buffer.delete(0, end + END.length());
                        }
                    }
                } catch (Exception e) {
                    System.err.println(e);
                }
                // The program has ended, or died: so does the console.
                System.exit(0);
            }
        };
        printer.setDaemon(true);
        printer.start();
    }
}
