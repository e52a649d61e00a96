package com.ralrino.skype;

/**
 * Handles an action for the file at filePath, which has countChannels channels.
 */
public interface EncoderActionHandler {

  /**
   * Handles encoder action
   */
  void handle(String filePath, int countChannels);

}
