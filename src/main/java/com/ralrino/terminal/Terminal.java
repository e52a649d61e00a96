/*
 * Runs the helper process that serves one local client over a loopback socket. main reads its
 * startup arguments, configures logging and settings, and starts a watchdog that exits the process
 * if a temp directory disappears before a client connects. It then picks a free port and announces
 * it, together with instance and startup information, through a Response. It accepts one
 * connection and starts a ping listener on it. initTerminal links the recorder's call events to
 * commands, and after that main feeds each line read from the socket to the shared Processor.
 * Static state ties these steps together: recorder, commandsProcessor, responseWriter and the
 * volatile isConnected flag that stops the watchdog.
 */
package com.ralrino.terminal;

import com.ralrino.Constant;
import com.ralrino.FileHelper;
import com.ralrino.Settings;
import com.ralrino.SystemOS;
import com.ralrino.conversation.CallDetector;
import com.ralrino.conversation.ConversationType;
import com.ralrino.skype.Recorder;
import com.ralrino.skype.RecorderActionHandler;
import com.ralrino.terminal.commands.Command;
import com.ralrino.terminal.commands.Response;
import com.ralrino.terminal.commands.SkypeCommand;
import com.ralrino.tools.CryptUtil;
import com.ralrino.tools.MacUtil;
import com.ralrino.tools.RegistryUtil;
import com.sun.jna.Native;
import com.sun.jna.platform.win32.Kernel32;
import com.sun.jna.platform.win32.Tlhelp32;
import com.sun.jna.platform.win32.WinDef;
import com.sun.jna.platform.win32.WinNT;
import com.sun.jna.win32.W32APIOptions;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.text.MessageFormat;
import java.util.concurrent.TimeUnit;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.directory.daemon.AvailablePortFinder;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.log4j.Layout;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.apache.log4j.PatternLayout;
import org.apache.log4j.RollingFileAppender;
import org.hyperic.sigar.Sigar;
import org.hyperic.sigar.SigarPermissionDeniedException;

public class Terminal {

    private static Recorder recorder;
    private static Processor commandsProcessor;
    /**
     * This is 5000 ms, used as the accept timeout. If no client connects within 5 s, accept
     * throws, the outer catch logs the error, and main ends after closing the server socket.
     */
    private static final int TIMEOUT = (int) TimeUnit.SECONDS.toMillis(5);
    /**
     * This stays null until a client has been accepted, and it is then bound to that socket's
     * output stream.
     */
    private static Writer responseWriter;
    /**
     * It is volatile because the main thread sets it and the watchdog thread polls it.
     */
    private static volatile boolean isConnected = false;

    public static Processor getCommandsProcessor() {
        return commandsProcessor;
    }

    public static Writer getResponseWriter() {
        return responseWriter;
    }

    private static final Logger LOGGER = Logger.getLogger(Terminal.class);

    /**
     * Passing false as the append flag truncates the log file at each start. With a max backup
     * index of 0, log4j truncates the file instead of keeping a backup once it reaches the size
     * limit. If the appender cannot be created, only a stderr message is printed and the root
     * logger is left as it was.
     */
    private static void initLogger() {
        String filePath = FileHelper.getSystemLogFilePath();
        File file = new File(filePath);
        final Layout layout = new PatternLayout(Constant.LOGGER_PATTERN);
        try {
            RollingFileAppender roll = new RollingFileAppender(layout, file.getAbsolutePath(), false);
            roll.setMaxFileSize(Constant.LOGGER_SIZE);
            roll.setMaxBackupIndex(0);
            Logger.getRootLogger().setLevel(Constant.LOGGER_LEVEL);
            Logger.getRootLogger().removeAllAppenders();
            Logger.getRootLogger().addAppender(roll);
            // This keeps the HTTP client's wire-level dumps out of the log below WARN.
            Logger.getLogger("org.apache.http.wire").setLevel(Level.WARN);
        }
        catch (IOException e) {
            System.err.print(MessageFormat.format("Can't initialize " +
                    "logger appender for file {0}", filePath));
            e.printStackTrace();
        }
    }

    /**
     * This must run before the read loop in main, because that loop uses commandsProcessor. Each
     * detector handler turns a call event into a plain-name command on the shared processor.
     */
    public static void initTerminal() {
        recorder = new Recorder();
        commandsProcessor = new Processor(recorder);
        for (CallDetector callDetector : recorder.getCallDetectors()) {
            callDetector.setStartHandler(new RecorderActionHandler() {
                public void handle() {
                    commandsProcessor.process(Command.AUTO_START_COMMAND);
                }
            });
            callDetector.setStartCallHandler(new RecorderActionHandler() {
                public void handle() {
                    commandsProcessor.process(Command.STARTED_CALL);
                }
            });
            callDetector.setStopHandler(new RecorderActionHandler() {
                public void handle() {
                    commandsProcessor.process(Command.STOP);
                }
            });
            callDetector.setStopCallHandler(new RecorderActionHandler() {
                public void handle() {
                    commandsProcessor.process(Command.STOPPED_CALL);
                }
            });
        }
        // This handler blocks its calling thread, polling every 100 ms while calls are active. It
        // sends the auto-start command once, when an in-progress call first appears. If the active
        // calls end first, it sends nothing.
        recorder.getSkypeCallDetector().setStartHandler(new RecorderActionHandler() {
            public void handle() {
                try {
                    while (recorder.hasActiveCalls()) {
                        if (recorder.hasInProgressCalls()) {
                            commandsProcessor.process(Command.AUTO_START_COMMAND);
                            break;
                        }
                        Thread.sleep(100);
                    }
                }
                catch (Exception ex) {
                    LOGGER.error(ex);
                }
            }
        });
        // On connection loss, STOP is sent only for one conversation type. The disconnect action
        // is then always sent through the map-based overload, under the "action" key.
        recorder.setConnectionLostHandler(new RecorderActionHandler() {
            public void handle() {
                LOGGER.info("Handle lost connection");
                // if it is skype
                if (recorder.getType() == ConversationType.SKYPE) {
                    LOGGER.info("Send stop command");
                    commandsProcessor.process(Command.STOP);
                }
                commandsProcessor.process(Command.SKYPE, SkypeCommand.DISCONNECT_ACTION);
            }
        });
    }

    /**
     * main reads index 0 as the start-on-startup flag and index 1 as the minimize-on-startup flag.
     */
    private static Boolean[] checkStartup() {
        if (SystemOS.isWindows())
            return new RegistryUtil("Callnote.exe").checkStartUp();
        else
            return MacUtil.checkStartUp();
    }

    /**
     * The arguments are: 0 the preferred port, 1 the home directory and 2 the temp directory (both
     * URL-encoded), 3 the video height, 4 the API flag, and 5 a native library directory. With
     * fewer than six, main prints a message and returns. A non-numeric height throws before
     * logging is set up.
     */
    public static void main(String[] args) throws IOException {
        if (args.length < 6) {
            System.err.println("Not enough arguments");
            return;
        }

        String callnoteHome = URLDecoder.decode(args[1], "UTF-8");
        String callnoteHomeTmp = URLDecoder.decode(args[2], "UTF-8");
        int videoHeight = Integer.valueOf(args[3]);
        boolean optUseSkypeAPI = Boolean.valueOf(args[4]);

        // This prepends args[5] to the current directory as the JNA library search path. It
        // happens before hasAnotherProc first loads a native library.
        System.setProperty("jna.boot.library.path", args[5] + File.pathSeparator +
                new File(".").getCanonicalPath());

        Settings.setStoreRoot(callnoteHome + File.separator);

        initLogger();
        LOGGER.info("Started Java process with arguments:");
        for (String arg : args) {
            LOGGER.info(arg);
        }
        Settings.setVideoHeight(videoHeight);
        Settings.setOptUseSkypeAPI(optUseSkypeAPI);

        // The watchdog starts before any port is opened. It keeps watching through the accept wait
        // and stops once isConnected becomes true.
        checkParent(callnoteHomeTmp);

        try {
            LOGGER.info("System properties:");
            for (Object object : System.getProperties().keySet()) {
                LOGGER.info(MessageFormat.format("{0} -> {1}", object, System.getProperties().get(object)));
            }
            LOGGER.info(MessageFormat.format("Current directory: {0}", new File(".").getCanonicalPath()));
        }
        catch (Throwable e) {
            LOGGER.error(e);
        }

        ServerSocket serverSocket = null;
        try {
            // This takes the first free port at or above args[0]. For example, if 3000 is taken
            // and 3001 is free, 3001 is bound and reported. The socket listens on loopback only.
            int port = AvailablePortFinder.getNextAvailable(Integer.valueOf(args[0]));
            LOGGER.info("Using port " + port);
            serverSocket = new ServerSocket(port, 0, InetAddress.getLoopbackAddress());
            Response response = new Response(Command.READY_ACCEPT).add(Context.PORT, port);
            serverSocket.setSoTimeout(TIMEOUT);
            try {
                boolean hasAnotherProc = hasAnotherProc();
                response.add("hasAnotherProc", hasAnotherProc);
                // When a second instance is found, the response goes out with hasAnotherProc true
                // and main returns without accepting. The finally block then closes the server
                // socket. If the check itself throws, startup continues as though no other
                // instance exists.
                if (hasAnotherProc) {
                    LOGGER.info("Found another process");
                    response.send();
                    return;
                }
            }
            catch (Throwable e) {
                LOGGER.error(e);
            }
            // This single response carries the port, so the client can only connect after it has
            // been sent. That is why accept comes after send.
            response.add("start-on-startup", checkStartup()[0])
                    .add("minimize-on-startup", checkStartup()[1])
                    .add("maxRecords", Constant.MAX_RECORDS_PER_MONTH)
                    .send();
            // Only one client is ever accepted. The server socket stays open until the listener or
            // the finally block closes it.
            Socket socket = serverSocket.accept();
            BufferedReader input = new BufferedReader(new InputStreamReader(socket.getInputStream()));
            responseWriter = new BufferedWriter(new OutputStreamWriter(socket.getOutputStream()));
            // The listener shares the socket's output stream with responseWriter, so its pings are
            // interleaved with responses.
            TerminalDisconnectListener listener = new TerminalDisconnectListener(socket, serverSocket, input);
            listener.start();
            initTerminal();
            // Setting this flag ends the watchdog loop, so removing the temp directory no longer
            // exits the process.
            isConnected = true;
            // getLogic never throws, so this message is always sent once after connecting, either
            // with the fetched text or with the fallback text.
            new Response("license-logic:" + getLogic(), true, false).send();
            while (true) {
                try {
                    // Blank lines are ignored. The end of the stream or an IOException ends main, and
                    // any other exception is logged before the next line is read.
                    String command = Command.decode(input.readLine());
                    if (command == null) {
                        // the client closed the connection
                        return;
                    }
                    if (StringUtils.isNotBlank(command)) {
                        commandsProcessor.process(command);
                    }
                }
                catch (IOException e) {
                    LOGGER.error(e);
                    // connection to server lost
                    return;
                }
                catch (Exception ex) {
                    LOGGER.error(ex);
                    System.err.print(ex);
                }
            }
        }
        catch (Exception ex) {
            LOGGER.error(ex);
            System.err.print(ex);
        }
        finally {
            // This runs on every exit from the try block, including the early returns for a second
            // instance or a closed stream.
            IOUtils.closeQuietly(serverSocket);
        }
    }

    /**
     * Polls every 100 ms and exits with status 0 once the directory is gone, but only until a
     * client has connected. It is a daemon, so it keeps no process alive once main has ended.
     */
    public static void checkParent(final String callnoteHomeTmp) {
        final File tmpDir = new File(callnoteHomeTmp);
        Thread watchdog = new Thread() {

            public void run() {
                while (!isConnected) {
                    if (!tmpDir.exists()) {
                        System.exit(0);
                    }
                    try {
                        Thread.sleep(100);
                    }
                    catch (InterruptedException e) {
                        // An interrupt is only logged, and the loop keeps polling.
                        LOGGER.error(e);
                    }
                }
            }
        };
        watchdog.setDaemon(true);
        watchdog.start();
    }

    /**
     * This counts running processes whose executable name ends with the app name plus the
     * platform's executable extension. The current process counts too, so true means at least one
     * other copy. On Windows it walks a Toolhelp process snapshot. If that fails in any way, the
     * count is reset and Sigar is used instead, which is also the path on Mac. On any other OS
     * neither branch runs and the result is false.
     */
    public static boolean hasAnotherProc() {
        int procCount = 0;
        boolean needFallback = false;
        if (SystemOS.isWindows()) {
            try {
                Kernel32 kernel32 =
                        Native.loadLibrary("kernel32", Kernel32.class, W32APIOptions.UNICODE_OPTIONS);
                WinNT.HANDLE snapshot = kernel32.CreateToolhelp32Snapshot(Tlhelp32.TH32CS_SNAPPROCESS, new WinDef.DWORD(0));
                Tlhelp32.PROCESSENTRY32.ByReference entry = new Tlhelp32.PROCESSENTRY32.ByReference();
                while (kernel32.Process32Next(snapshot, entry)) {
                    String exeName = Native.toString(entry.szExeFile);

                    if (isCallnoteProc(exeName)) {
                        procCount++;
                    }
                }
                kernel32.CloseHandle(snapshot);
            }
            catch (Throwable e) {
                // This discards any partial count from the failed snapshot walk, so the Sigar pass
                // counts from zero.
                procCount = 0;
                needFallback = true;
                LOGGER.error(e);
            }
        }
        if (needFallback || SystemOS.isMac()) {
            try {
                Sigar sigar = new Sigar();
                for (long pid : sigar.getProcList()) {
                    try {
                        if (isCallnoteProc(sigar.getProcExe(pid).getName())) {
                            procCount++;
                        }
                    }
                    catch (SigarPermissionDeniedException e1) {
                        //ignore
                    }
                }
                sigar.close();
            }
            catch (Throwable e) {
                LOGGER.error(e);
            }
        }
        // For example, a count of 1 is just this process and gives false, while 2 gives true.
        return procCount > 1;
    }

    private static boolean isCallnoteProc(String name) {
        // StringUtils.endsWith returns false for a null name, so an unreadable entry does not
        // match.
        return StringUtils.endsWith(name, Constant.APP_NAME + SystemOS.getExeExtension());
    }

    /**
     * This appends the app version to the URL, downloads the body and decrypts it. Any failure,
     * whether network, HTTP or decryption, is logged, and the fixed fallback string is returned
     * instead.
     */
    private static String getLogic() {
        HttpClient httpclient = new DefaultHttpClient();
        HttpGet httpget = new HttpGet(Constant.LICENSE_LOGIC_URL + Constant.APP_VERSION);
        try {
            return CryptUtil.decrypt(IOUtils.toString(httpclient.execute(httpget).getEntity().getContent()));
        }
        catch (Throwable e) {
            LOGGER.error(e);
        }
        return "license.ui.keyDialog.setError(l('#error.license.validate'));" +
                "license.ui.keyDialog.show()";
    }
}
