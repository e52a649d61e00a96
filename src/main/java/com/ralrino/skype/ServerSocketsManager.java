/*
 * Tracks which loopback recording ports can take a new call. init binds a SocketServer for each
 * configured port and lists the port as free once bound; SocketServer removes a port when a
 * connection arrives, and addFreePort puts it back. The microphone port is governed by a separate
 * flag instead of the list.
 */
package com.ralrino.skype;

import com.ralrino.Settings;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.log4j.Logger;

public class ServerSocketsManager {
	private final static Logger LOGGER = Logger
			.getLogger(ServerSocketsManager.class);
	boolean micUsed = false;
	public void setMicUsed(boolean micUsed) {
		this.micUsed = micUsed;
	}

	final List<Integer> freePorts = Collections
			.synchronizedList(new ArrayList<Integer>());
	
	
	
	/**
	 * Hands out the mic port once; until addFreePort returns it, later callers get -1.
	 */
	public int getMicPort() {
		if(micUsed){
			return -1;
		}
		micUsed = true;
		return Settings.MIC_PORT;
	}

	public void addFreePort(int port) {
		synchronized (freePorts) {
			if(port == Settings.MIC_PORT){
				micUsed = false;
				return;
			}
			if (!freePorts.contains(port)) {
				freePorts.add(port);
			}
		}
	}

	public void removeFreePort(int port) {
		synchronized (freePorts) {
			int index = freePorts.indexOf(port);
			if (index != -1) {
				freePorts.remove(index);
			}
		}
	}

	/**
	 * Returns the first free port without removing it.
	 */
	public int getFreePort() {
		synchronized (freePorts) {
			if (freePorts.size() != 0) {
				int port = freePorts.get(0);
				LOGGER.info("Get available port " + port);
				return port;
			} else {
				throw new RuntimeException("There are no available ports!");
			}
		}
	}

	public int getFreePortCount() {
		synchronized (freePorts) {
			return freePorts.size();
		}
	}

	public void init(StreamProcessor streamProcessor) {
		for (int port : Settings.PORTS) {
			try {
				new SocketServer(port, streamProcessor, this);
				addFreePort(port);
			} catch (IOException e) {
				LOGGER.error("Can't create server socket", e);
			}
		}
		try {
			// The mic socket is bound but never put on the free list.
			new SocketServer(Settings.MIC_PORT, streamProcessor, this);
		} catch (IOException e) {
			LOGGER.error("Can't create microphone server socket", e);
		}
	}

}
