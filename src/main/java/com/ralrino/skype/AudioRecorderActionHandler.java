/*
 * On handle(), starts a named background thread that asks the MediaProcessor to write audio to the
 * stored file path. handle() returns at once, and writing errors are only logged, never passed
 * back to the caller.
 */
package com.ralrino.skype;

import com.ralrino.Constant;
import com.ralrino.media.MediaProcessor;

import org.apache.log4j.Logger;

public class AudioRecorderActionHandler implements RecorderActionHandler {

  private final static Logger LOGGER = Logger.getLogger(AudioRecorderActionHandler.class);

  private MediaProcessor mediaProcessor;

  private String filePath;

  public String getFilePath() {
    return filePath;
  }

  public void setFilePath(String filePath) {
    this.filePath = filePath;
  }

  public MediaProcessor getMediaProcessor() {
    return mediaProcessor;
  }

  public void setMediaProcessor(MediaProcessor mediaProcessor) {
    this.mediaProcessor = mediaProcessor;
  }

  public AudioRecorderActionHandler(String filePath, StreamProcessor streamProcessor, Recorder recorder) {
    setFilePath(filePath);
    // The processor is obtained once here from the stream processor and recorder, so every
    // handle() call uses it.
    setMediaProcessor(MediaProcessor.getInstance(streamProcessor, recorder));
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void handle() {
    Thread t = new Thread() {
      @Override
      public void run() {
        LOGGER.info("Started mp3 coding in file " + getFilePath());
        try {
          // This runs off the caller's thread, so a slow encode does not block the recorder's
          // event handling.
          getMediaProcessor().writeAudio(getFilePath());
        } catch (Exception e) {
          LOGGER.error("Media processor error", e);
        }
      }
    };
    t.setName(Constant.MP3_THREAD_NAME);
    t.start();
  }

}
