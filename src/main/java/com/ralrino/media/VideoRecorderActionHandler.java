package com.ralrino.media;

import com.ralrino.skype.AudioRecorderActionHandler;
import com.ralrino.skype.Recorder;
import com.ralrino.skype.StreamProcessor;

/**
 * Saves a video record.
 */
public class VideoRecorderActionHandler extends AudioRecorderActionHandler {

  public VideoRecorderActionHandler(String filePath, StreamProcessor streamProcessor, Recorder recorder) {
    super(filePath, streamProcessor, recorder);
  }
}
