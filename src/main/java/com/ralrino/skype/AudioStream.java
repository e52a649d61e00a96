/*
 * Holds one port's incoming input stream and socket. close() hands the port back to the
 * ServerSocketsManager first and then closes the stream and socket. Each close has its own try
 * block, so a failure in one does not stop the other.
 */
package com.ralrino.skype;

import java.io.IOException;
import java.io.InputStream;
import java.net.Socket;

import org.apache.log4j.Logger;

public class AudioStream {

  private final static Logger LOGGER = Logger.getLogger(AudioStream.class);

  /**
   * Port
   */
  private int port;

  /**
   * Stream
   */
  private InputStream inputStream;

  /**
   * Socket
   */
  private Socket socket;

  public AudioStream(int port, InputStream inputStream, Socket socket) {
    this.port = port;
    this.inputStream = inputStream;
    this.socket = socket;
  }

  /**
   * @return Port
   */
  public synchronized int getPort() {
    return port;
  }

  /**
   * @return Stream
   */
  public InputStream getInputStream() {
    return inputStream;
  }

  /**
   * @return Socket
   */
  public Socket getSocket() {
    return socket;
  }

  /**
   * Close stream, socket
   *
   * @param serverSocketsManager Manager which gets the port back
   */
  public void close(ServerSocketsManager serverSocketsManager) {
    // The port is returned before any close is attempted, so it is freed even if both closes fail.
    serverSocketsManager.addFreePort(getPort());
    try {
      if (getInputStream() != null) {
        getInputStream().close();
      }
    } catch (IOException e) {
      LOGGER.error("Can't close input stream for port " + getPort(), e);
    }
    // The separate try lets the socket close even after the stream close threw.
    try {
      if (getSocket() != null) {
        getSocket().close();
      }
    } catch (IOException e) {
      LOGGER.error("Can't close socket for port " + getPort(), e);
    }
    LOGGER.info("Remove stream from processor because all data has been read. Port is " + getPort());
  }

}
