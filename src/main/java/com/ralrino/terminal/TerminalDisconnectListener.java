/*
 * Sends a "ping" line to the connected client every 2 seconds on its own auto-flushing writer over
 * the socket's output stream. When a write fails, it closes the reader, the client socket and the
 * server socket, then exits the JVM with status 0, which ends the whole terminal process.
 * Terminal.main starts it right after accepting the client and before initTerminal.
 */
package com.ralrino.terminal;

import java.io.PrintWriter;
import java.io.Reader;
import java.net.ServerSocket;
import java.net.Socket;

import org.apache.log4j.Logger;

public class TerminalDisconnectListener extends Thread {

    private Socket client;
    private ServerSocket server;
    private Reader reader;

    public TerminalDisconnectListener(Socket client, ServerSocket server, Reader reader) {
        this.client = client;
        this.server = server;
        this.reader = reader;
    }

    private static final Logger LOGGER = Logger.getLogger(TerminalDisconnectListener.class);

    public void run() {
        try {
            // Auto-flush makes each println flush immediately, so a broken connection shows up in
            // checkError on the next ping.
            PrintWriter writer = new PrintWriter(client.getOutputStream(), true);
            while (true) {
                writer.println("ping");
                // PrintWriter swallows IOExceptions. checkError flushes and reports whether any
                // write has failed.
                if (writer.checkError()) {
                    reader.close();
                    client.close();
                    server.close();
                    System.exit(0);
                }
                Thread.sleep(2000);
            }
        }
        catch (Exception e) {
            // Any exception, including an interrupt during the sleep, ends this thread without
            // exiting the process, and pinging stops.
            LOGGER.error("Error was occurred in the terminal disconnect listener!", e);
        }
    }
}
