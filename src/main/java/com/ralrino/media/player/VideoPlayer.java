package com.ralrino.media.player;

import com.ralrino.entities.Message;
import com.ralrino.media.Metadata;
import com.ralrino.media.editor.AudioAdapter;
import com.ralrino.media.editor.MediaEditor;
import com.ralrino.media.editor.Part;
import com.ralrino.media.editor.VideoAdapter;
import com.ralrino.tools.ImageUtils;
import com.xuggle.mediatool.ToolFactory;
import com.xuggle.xuggler.IAudioSamples;
import com.xuggle.xuggler.IVideoPicture;
import com.xuggle.xuggler.demos.VideoImage;

import java.awt.Dimension;
import java.awt.Rectangle;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.io.File;
import java.io.IOException;
import java.util.Date;
import java.util.List;
import java.util.concurrent.TimeUnit;

import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.DataLine;
import javax.sound.sampled.LineUnavailableException;
import javax.sound.sampled.SourceDataLine;
import javax.swing.ImageIcon;
import javax.swing.WindowConstants;

import org.apache.log4j.Logger;

/**
 * Shows a video file in a window and writes its sound to a line. If there is a separate audio
 * file, it plays on a background thread.
 */
public class VideoPlayer extends MediaEditor {

  /**
   * Line for sound buffering
   */
  private SourceDataLine audioLine;

  /**
   * Frame screen params
   */
  private Rectangle bounds;

  /**
   * Frame
   */
  private VideoImage screen;

  /**
   * Audio player
   */
  private volatile AudioPlayer audioPlayer;

  /**
   * Logger
   */
  private static final Logger LOGGER = Logger.getLogger(VideoPlayer.class);

  /**
   * @return Line for sound buffering
   */
  public SourceDataLine getAudioLine() {
    return audioLine;
  }

  /**
   * @param audioLine Line for sound buffering
   */
  public void setAudioLine(SourceDataLine audioLine) {
    this.audioLine = audioLine;
  }

  /**
   * @return Frame screen params
   */
  public Rectangle getBounds() {
    return bounds;
  }

  /**
   * @param bounds Frame screen params
   */
  public void setBounds(Rectangle bounds) {
    this.bounds = bounds;
  }

  /**
   * @return Start time for video
   */
  public long getStart() {
    // Playback begins at the end of a deleted part that starts at 0, so a cut at the start is
    // skipped. If several parts start at 0, the last one in the list wins. With none, the result
    // is 0.
    long start = 0L;
    if (getDeletedParts() != null) {
      for (Part part : getDeletedParts()) {
        if (part.getBegin() == 0) {
          start = part.getEnd();
        }
      }
    }
    return start;
  }

  /**
   * @return Frame for video
   */
  public VideoImage getScreen() {
    // The window is made once. Closing it hides it, and hiding calls stop().
    if (screen == null) {
      ClassLoader loader = getClass().getClassLoader();
      ImageIcon icon = new ImageIcon(loader.getResource("com/ralrino/resources/player-icon.png"));
      screen = new VideoImage();
      screen.setAlwaysOnTop(true);
      screen.setDefaultCloseOperation(WindowConstants.HIDE_ON_CLOSE);
      screen.addComponentListener(new ComponentAdapter() {
        // This also fires when play() hides the window at the end, which stops any audio player.
        public void componentHidden(ComponentEvent e) {
          VideoPlayer.this.stop();
        }
      });
      screen.setIconImage(icon.getImage());
      screen.setBounds(getBounds());
    }
    return screen;
  }

  /**
   * Resets offset when reader was restarted
   */
  public void resetOffset() {
    setOffset(0);
  }

  /**
   * Constructor
   *
   * @param video        Video
   * @param audio        Audio
   * @param titles       Titles
   * @param deletedParts Deleted parts
   * @param messages     Message
   * @param startDate    Start date
   * @param embed        Is embed task or direct
   */
  public VideoPlayer(File video, File audio, String titles, List<Part> deletedParts, List<Message> messages,
                     Date startDate, boolean embed)
      throws IOException {
    super(video, audio, titles, deletedParts, messages, startDate, embed);
  }

  /**
   * Starts player
   *
   * @return Video
   */
  public File start()
      throws Exception {
    if (!getVideo().exists()) {
      throw new Exception("#editor.error.exist");
    }
    setStopped(false);
    setMetadata(new Metadata(getVideo(), getAudio()));
    play();
    return getVideo();
  }

  /**
   * Plays video
   */
  public void play()
      throws IOException {
    final VideoAdapter videoAdapter = new VideoAdapter(this);
    long start = System.currentTimeMillis();
    DataLine.Info dataLineInfo = new DataLine.Info(SourceDataLine.class, getMetadata().getAudioFormat());
    final AudioAdapter audioAdapter = new AudioAdapter(this);

    // If getLine fails, no line is set and later sample writes are skipped, so the video plays
    // without sound.
    try {
      setAudioLine((SourceDataLine) AudioSystem.getLine(dataLineInfo));
      getAudioLine().open(getMetadata().getAudioFormat());
      getAudioLine().start();
    } catch (LineUnavailableException ignored) {

    }

    resetOffset();

    setReader(ToolFactory.makeReader(getVideo().getCanonicalPath()));
    getReader().addListener(videoAdapter);
    // The first readPacket opens the container, and seek needs it open.
    getReader().readPacket();
    seek(getStart());

    // The audio file runs on its own thread so the frame loop is not blocked. An earlier audio
    // player is stopped before a new one starts, and none plays once the player has stopped.
    new Thread() {
      public void run() {
        if (!hasNewAudioStream()) {
          return;
        }
        if (audioPlayer != null) {
          audioPlayer.stop();
        }
        audioPlayer = new AudioPlayer(getAudio(), audioAdapter);
        if (!isStopped()) {
          audioPlayer.play();
        }
      }
    }.start();

    // The loop ends on the first read error, end of file included, or on stop. Each frame waits
    // until its timestamp: a frame at 40000 µs (40 ms) with 25 ms elapsed sleeps 15 ms. Late
    // frames are not delayed.
    while (getReader().readPacket() == null && !isStopped()) {
      long sleepTime = TimeUnit.MICROSECONDS.toMillis(videoAdapter.getTimestamp()) - (System.currentTimeMillis() - start);
      if (sleepTime > 0) {
        try {
          Thread.sleep(sleepTime);
        } catch (InterruptedException ignored) {
        }
      }
    }
    getScreen().setVisible(false);
    if (getAudioLine() != null) {
      // Buffered samples are played out before the line is closed. The line is then cleared so
      // sample writes stop.
      getAudioLine().drain();
      getAudioLine().close();
      setAudioLine(null);
    }
    getReader().close();
  }

  /**
   * Shows video frame
   *
   * @param video Video frame
   */
  public void play(IVideoPicture video) {
    if (getScreen() != null) {
      Dimension size = new Dimension(getBounds().width, getBounds().height);
      getScreen().setImage(ImageUtils.convert(video, size.width, size.height));
      getScreen().getContentPane().setSize(size);
      getScreen().getContentPane().setPreferredSize(size);
      getScreen().pack();
    }
  }

  /**
   * Saves audio to player and plays audio
   *
   * @param audio Audio
   */
  public void play(IAudioSamples audio) {
    // Samples are dropped while there is no line.
    if (getAudioLine() != null) {
      byte[] rawBytes = audio.getData().getByteArray(0, audio.getSize());
      getAudioLine().write(rawBytes, 0, audio.getSize());
    }
  }

  /**
   * Stops player
   */
  public void stop() {
    setStopped(true);
    if (audioPlayer != null) {
      audioPlayer.stop();
    }
  }

}
