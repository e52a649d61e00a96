package com.ralrino.skype;

import com.ralrino.Constant;
import com.ralrino.Settings;
import com.ralrino.conversation.ConversationType;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.TargetDataLine;

import org.apache.log4j.Logger;

/**
 * Reads the PCM (16 kHz, 16-bit, mono) that arrives on the sockets a SocketServer accepts, or that
 * the default sound input captures, and keeps it per port until the save handler encodes it.
 */
public class StreamProcessor {

	private final static Logger LOGGER = Logger.getLogger(StreamProcessor.class);

	/**
	 * Key of the PCM captured from the default sound input
	 */
	private static final int CAPTURE_PORT = 0;

	private static final AudioFormat FORMAT = new AudioFormat(16000, 16, 1, true, false);

	/**
	 * Read timeout of each socket in ms, so one thread can take turns on all streams
	 */
	private static final int READ_TIMEOUT = 20;

	private final ServerSocketsManager serverSocketsManager;
	private final List<AudioStream> streams = Collections.synchronizedList(new ArrayList<AudioStream>());
	private final Map<Integer, ByteArrayOutputStream> data = new LinkedHashMap<Integer, ByteArrayOutputStream>();
	private AudioRecorderActionHandler saveDataHandler;
	private Runnable errorHandler;
	private volatile boolean started = false;
	private Thread processorThread;
	private Thread captureThread;

	public StreamProcessor(ServerSocketsManager serverSocketsManager) {
		this.serverSocketsManager = serverSocketsManager;
	}

	/**
	 * Takes a connection accepted on one of the manager's ports. Its stream is read while the
	 * processor runs.
	 */
	public void addSocket(Socket socket) throws IOException {
		socket.setSoTimeout(READ_TIMEOUT);
		streams.add(new AudioStream(socket.getLocalPort(), socket.getInputStream(), socket));
	}

	/**
	 * Drops the PCM of the last recording and starts reading. A call that is not Skype's, or any call
	 * without the Skype API, is captured from the default sound input instead.
	 */
	public synchronized void startProcessor(ConversationType type) {
		synchronized (data) {
			data.clear();
		}
		started = true;
		processorThread = new Thread(Constant.STREAM_PROCESSOR_THREAD_NAME) {
			@Override
			public void run() {
				readStreams();
			}
		};
		processorThread.start();
		captureThread = null;
		if (type != ConversationType.SKYPE || !Settings.getOptUseSkypeAPI()) {
			captureThread = new Thread(Constant.AUDIO_CAPTURE_THREAD) {
				@Override
				public void run() {
					capture();
				}
			};
			captureThread.start();
		}
		LOGGER.info("Started stream processor for " + type);
	}

	/**
	 * Ends reading, closes the streams so their ports are free again and runs the save handler.
	 */
	public synchronized void stopProcessor() {
		started = false;
		try {
			processorThread.join();
			if (captureThread != null) {
				captureThread.join();
			}
		} catch (InterruptedException e) {
			LOGGER.error(e);
		}
		synchronized (streams) {
			for (AudioStream stream : streams) {
				stream.close(serverSocketsManager);
			}
			streams.clear();
		}
		LOGGER.info("Stopped stream processor");
		getSaveDataHandler().handle();
	}

	/**
	 * Takes turns on the streams. A stream whose socket closes is closed and its port freed; a
	 * failed read does the same and runs the error handler.
	 */
	private void readStreams() {
		byte[] buffer = new byte[4096];
		while (started) {
			List<AudioStream> current;
			synchronized (streams) {
				current = new ArrayList<AudioStream>(streams);
			}
			if (current.isEmpty()) {
				try {
					Thread.sleep(READ_TIMEOUT);
				} catch (InterruptedException e) {
					LOGGER.error(e);
				}
			}
			for (AudioStream stream : current) {
				try {
					int read = stream.getInputStream().read(buffer);
					if (read < 0) {
						streams.remove(stream);
						stream.close(serverSocketsManager);
					} else {
						keep(stream.getPort(), buffer, read);
					}
				} catch (SocketTimeoutException e) {
					// nothing arrived on this stream yet
				} catch (IOException e) {
					LOGGER.error("Can't read stream for port " + stream.getPort(), e);
					streams.remove(stream);
					stream.close(serverSocketsManager);
					fail();
				}
			}
		}
	}

	private void capture() {
		try {
			TargetDataLine line = AudioSystem.getTargetDataLine(FORMAT);
			line.open(FORMAT);
			line.start();
			byte[] buffer = new byte[3200];
			while (started) {
				keep(CAPTURE_PORT, buffer, line.read(buffer, 0, buffer.length));
			}
			line.close();
		} catch (Exception e) {
			LOGGER.error("Can't capture sound input", e);
			fail();
		}
	}

	private void keep(int port, byte[] buffer, int length) {
		synchronized (data) {
			if (!data.containsKey(port)) {
				data.put(port, new ByteArrayOutputStream());
			}
			data.get(port).write(buffer, 0, length);
		}
	}

	/**
	 * The handler runs on its own thread, because it may stop this processor.
	 */
	private void fail() {
		if (errorHandler != null) {
			new Thread(errorHandler).start();
		}
	}

	/**
	 * @return PCM of each port (each side of the call) since the processor started
	 */
	public List<byte[]> getData() {
		List<byte[]> sides = new ArrayList<byte[]>();
		synchronized (data) {
			for (ByteArrayOutputStream side : data.values()) {
				sides.add(side.toByteArray());
			}
		}
		return sides;
	}

	public void onError(Runnable errorHandler) {
		this.errorHandler = errorHandler;
	}

	public boolean isStarted() {
		return started;
	}

	public AudioRecorderActionHandler getSaveDataHandler() {
		return saveDataHandler;
	}

	public void setSaveDataHandler(AudioRecorderActionHandler saveDataHandler) {
		this.saveDataHandler = saveDataHandler;
	}

}
