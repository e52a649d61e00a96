/*
 * Listens on one loopback port and passes each accepted connection to the StreamProcessor. The
 * constructor binds and starts the thread itself, so a constructed instance is already accepting,
 * and the manager lists the port as free only after construction succeeds.
 */
package com.ralrino.skype;

import com.ralrino.Constant;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;

import org.apache.log4j.Logger;

public class SocketServer extends Thread {

	private StreamProcessor streamProcessor;
	private ServerSocketsManager serverSocketsManager;
	private ServerSocket serverSocket;
	private int port;
	private static final Logger LOGGER = Logger.getLogger(SocketServer.class);

	public SocketServer(int port, StreamProcessor processor,
			ServerSocketsManager serverSocketsManager) throws IOException {
		LOGGER.info("Created server socket for port " + port);
		this.streamProcessor = processor;
		this.serverSocket = new ServerSocket();
		this.serverSocketsManager = serverSocketsManager;
		this.port = port;
		// Connection time ranks above latency, which ranks above bandwidth; reuse address lets the
		// port be rebound while an old connection lingers.
		this.serverSocket.setPerformancePreferences(3, 2, 1);
		this.serverSocket.setReuseAddress(true);
		try {
			this.serverSocket.bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), port));
		} catch (IOException e) {
			// The unbound socket is closed before rethrowing so the failed port holds nothing.
			this.serverSocket.close();
			throw e;
		}
		LOGGER.info("Bind server socket for port " + port);
		setName(Constant.SERVER_SOCKET_THREAD + "-" + port);
		start();
	}

	@Override
	public void run() {
		while (true) {
			try {
				Socket client = this.serverSocket.accept();
				LOGGER.info("Accepted connection for port " + this.port);
				// Linger 0 makes close discard unsent data and reset the connection; the port
				// leaves the free list before the socket reaches the processor, and accept errors
				// are logged while the loop keeps listening.
				client.setSoLinger(true, 0);
				client.setReuseAddress(true);
				this.serverSocketsManager.removeFreePort(port);
				this.streamProcessor.addSocket(client);
			} catch (IOException e) {
				LOGGER.error("Can't accept connection for port " + this.port,
						e);
			}
		}
	}
}
