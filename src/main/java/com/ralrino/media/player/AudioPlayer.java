/*
 * Plays an audio file by feeding its packets to an AudioAdapter listener, reopening the file on
 * each pass until the player is stopped. Each pass in play() builds a new reader, and reads are
 * paced against wall-clock time measured from one start instant taken before the first pass. After
 * each pass the adapter's last audio length is added to the offset. The adapter must be set before
 * play(), because it is registered as the reader's listener.
 */
package com.ralrino.media.player;

import com.ralrino.media.editor.AudioAdapter;
import com.ralrino.media.editor.MediaEditor;
import com.xuggle.mediatool.IMediaReader;
import com.xuggle.mediatool.ToolFactory;
import com.xuggle.xuggler.IError;

import java.io.File;
import java.io.IOException;
import java.util.concurrent.TimeUnit;

import org.apache.log4j.Logger;

public class AudioPlayer extends MediaEditor {

  /**
   * Audio adapter
   */
  private AudioAdapter audioAdapter;


  /**
   * @return Audio adapter
   */
  public AudioAdapter getAudioAdapter() {
    return audioAdapter;
  }

  /**
   * @param audioAdapter Audio adapter
   */
  public void setAudioAdapter(AudioAdapter audioAdapter) {
    this.audioAdapter = audioAdapter;
  }

  /**
   * Constructor
   *
   * @param audio        Audio
   * @param audioAdapter Audio adapter
   */
  public AudioPlayer(File audio, AudioAdapter audioAdapter) {
    super();
    setAudio(audio);
    setAudioAdapter(audioAdapter);
  }

  /**
   * Logger
   */
  private static final Logger LOGGER = Logger.getLogger(AudioPlayer.class);

  /**
   * Plays audio
   */
  public void play() {
    long start = System.currentTimeMillis();
    while (!isStopped()) {
      IError error = null;
      IMediaReader audioReader = null;
      try {
        // If the canonical path cannot be resolved, the reader stays null and play() returns at
        // the null check below.
        audioReader = ToolFactory.makeReader(getAudio().getCanonicalPath());
      } catch (IOException e) {
        LOGGER.error("Can't read audio", e);
      }
      if (audioReader == null) {
        return;
      }
      audioReader.addListener(getAudioAdapter());
      audioReader.readPacket();
      while (error == null && !isStopped()) {
        long timestamp = TimeUnit.MICROSECONDS.toMillis(getAudioAdapter().getLastAudioLength());
        long duration = TimeUnit.MICROSECONDS.toMillis(audioReader.getContainer().getDuration());
        // Example: timestamp 5000 ms, 3000 ms elapsed, duration 60000 ms gives 2000 ms of sleep. A
        // negative result means playback is behind, so no sleep happens. A non-positive duration
        // falls back to a divisor of 1, so the result is 0 and no sleep happens.
        long sleepTime = (timestamp - (System.currentTimeMillis() - start)) % (duration > 0 ? duration : 1);
        try {
          // Any Throwable from a read is logged and leaves error null, so the loop continues. Only
          // a returned IError ends the pass.
          error = audioReader.readPacket();
        } catch (Throwable e) {
          LOGGER.error(e.getMessage(), e);
        }
        if (sleepTime > 0) {
          try {
            Thread.sleep(sleepTime);
          } catch (InterruptedException ignored) {
          }
        }
      }
      if (error != null) {
        LOGGER.error(error);
      }
      // The adapter reports its length in microseconds, so the offset grows in those units.
      setOffset(getOffset() + getAudioAdapter().getLastAudioLength());
      audioReader.close();
    }
  }

}
