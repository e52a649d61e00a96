/*
 * Writes a new default tag into an audio file with jaudiotagger. The tag gets the given title and
 * comment, a fixed producer and genre, and the year of the call tracker's start time when one is
 * set. Any failure is logged and reported as false, so callers only see the boolean.
 */
package com.ralrino.mp3;

import com.ralrino.skype.CallTracker;

import java.io.File;
import java.util.Calendar;

import org.apache.log4j.Logger;
import org.jaudiotagger.audio.AudioFile;
import org.jaudiotagger.audio.AudioFileIO;
import org.jaudiotagger.tag.FieldKey;
import org.jaudiotagger.tag.Tag;

public class Mp3TagWriter {

  private static final Logger LOGGER = Logger.getLogger(Mp3TagWriter.class);

  public boolean writeTags(String filePath, CallTracker callTracker, String title, String comment) {
    try {
    AudioFile audioFile = AudioFileIO.read(new File(filePath));
    // A fresh default tag is built instead of editing the file's existing one, and setTag below
    // attaches it.
    Tag tag = audioFile.createDefaultTag();
    Calendar calendar = Calendar.getInstance();
    tag.setField(FieldKey.TITLE, title);
    tag.setField(FieldKey.PRODUCER, "Acme Studio");
    tag.setField(FieldKey.GENRE, "Conversation");
    tag.setField(FieldKey.COMMENT, comment);

    // Without a start time, the year field is left unset.
    if (callTracker.getStartTime() != null) {
      calendar.setTime(callTracker.getStartTime());
      tag.setField(FieldKey.YEAR, calendar.get(Calendar.YEAR) + "");
    }

    audioFile.setTag(tag);
    audioFile.commit();
    LOGGER.info("Tags were addded successfully!");
    return true;
    } catch (Exception e) {
      LOGGER.error("Tags error", e);
      return false;
    }
  }
}
