package com.ralrino.media;

import com.ralrino.Constant;
import com.ralrino.FileHelper;
import com.ralrino.Settings;
import com.ralrino.conversation.ConversationType;
import com.ralrino.media.editor.MediaEditor;
import com.ralrino.skype.AudioRecorderActionHandler;
import com.ralrino.skype.Recorder;
import com.ralrino.skype.StreamProcessor;
import com.ralrino.tools.ImageUtils;
import com.ralrino.tools.Statistics;
import com.xuggle.mediatool.IMediaWriter;
import com.xuggle.mediatool.ToolFactory;
import com.xuggle.xuggler.ICodec;
import com.xuggle.xuggler.IRational;

import java.awt.Rectangle;
import java.awt.Robot;
import java.awt.image.BufferedImage;
import java.text.MessageFormat;
import java.util.concurrent.TimeUnit;

import org.apache.commons.io.FilenameUtils;
import org.apache.log4j.Logger;

/**
 * Saves a video record. The screen capture starts as the handler is made, right before Recorder
 * starts the stream processor, and ends in handle, which the processor runs when it stops: the
 * conversation's window, or the whole screen when none is found, scaled to the video height.
 */
public class VideoRecorderActionHandler extends AudioRecorderActionHandler {

  private final static Logger LOGGER = Logger.getLogger(VideoRecorderActionHandler.class);

  private final StreamProcessor streamProcessor;
  private final Recorder recorder;
  private final long start = System.currentTimeMillis();
  private final Thread captureThread;
  private volatile boolean capturing = true;
  private IMediaWriter writer;

  public VideoRecorderActionHandler(String filePath, StreamProcessor streamProcessor, Recorder recorder) {
    super(filePath, streamProcessor, recorder);
    this.streamProcessor = streamProcessor;
    this.recorder = recorder;
    captureThread = new Thread(MessageFormat.format(Constant.VIDEO_CAPTURE_THREAD,
        FilenameUtils.getBaseName(filePath))) {
      @Override
      public void run() {
        try {
          capture();
        } catch (Exception e) {
          LOGGER.error("Video capture error", e);
        }
      }
    };
    captureThread.start();
  }

  /**
   * Takes a frame in each 1/VIDEO_FPS s slot and encodes it at its time since the recording
   * started. The frame keeps the window's ratio when the type's option says so, else it is 4:3.
   */
  private void capture() throws Exception {
    ConversationType type = recorder.getType();
    if (Settings.getOptSkypeOnTop()) {
      MediaProcessor.raiseWindow(ConversationType.SKYPE);
    }
    Rectangle area = getMediaProcessor().getConversationArea();
    if (area.getX() < 0 && area.getY() < 0) {
      area = MediaProcessor.getFullScreen();
    }
    int height = Settings.getVideoHeight() / 2 * 2;
    int width = (Settings.getOptWindowRatio(type) ? area.width * height / area.height : height * 4 / 3) / 2 * 2;
    LOGGER.info(MessageFormat.format("Capturing {0} to {1}x{2}", area, width, height));
    writer = ToolFactory.makeWriter(getFilePath());
    writer.addVideoStream(MediaEditor.VIDEO_INDEX, 0, ICodec.ID.CODEC_ID_H264, IRational.make(MediaEditor.VIDEO_FPS, 1),
        width, height);
    writer.addAudioStream(MediaEditor.AUDIO_INDEX, 0, MediaEditor.AUDIO_VIDEO_CODEC, 1, MediaProcessor.SAMPLE_RATE);
    Robot robot = new Robot();
    long second = start;
    int secondFrames = 0;
    while (capturing) {
      long time = System.currentTimeMillis();
      BufferedImage shot = robot.createScreenCapture(area);
      long made = System.currentTimeMillis();
      BufferedImage frame = ImageUtils.scale(shot, width, height);
      long converted = System.currentTimeMillis();
      writer.encodeVideo(MediaEditor.VIDEO_INDEX, frame, time - start, TimeUnit.MILLISECONDS);
      long saved = System.currentTimeMillis();
      Statistics.getMake().add(made - time);
      Statistics.getConvert().add(converted - made);
      Statistics.getSave().add(saved - converted);
      secondFrames++;
      if (saved - second >= 1000) {
        Statistics.getFps().add((long) secondFrames);
        second = saved;
        secondFrames = 0;
      }
      long next = start + ((saved - start) * MediaEditor.VIDEO_FPS / 1000 + 1) * 1000 / MediaEditor.VIDEO_FPS;
      if (next > saved) {
        Thread.sleep(next - saved);
      }
    }
  }

  /**
   * Ends the capture, then writes the MP3 beside the record and adds the call's sound to the MP4,
   * on a background thread like the audio record.
   */
  @Override
  public void handle() {
    capturing = false;
    Thread t = new Thread() {
      @Override
      public void run() {
        try {
          captureThread.join();
          LOGGER.info("Started mp3 and video coding in file " + getFilePath());
          getMediaProcessor().writeAudio(FileHelper.changeExtension(getFilePath(), Constant.AUDIO_FILE_EXTENSION));
          writer.encodeAudio(MediaEditor.AUDIO_INDEX, MediaProcessor.mix(streamProcessor.getData()));
          writer.close();
          LOGGER.info(MessageFormat.format("Saved video, average ms to make {0}, convert {1}, save {2}, fps {3}",
              Statistics.getAverageMake(), Statistics.getAverageConvert(), Statistics.getAverageSave(),
              Statistics.getAverageFps()));
        } catch (Exception e) {
          LOGGER.error("Media processor error", e);
        }
      }
    };
    t.setName(Constant.VIDEO_THREAD_NAME);
    t.start();
  }
}
