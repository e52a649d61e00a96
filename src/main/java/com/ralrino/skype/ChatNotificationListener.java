package com.ralrino.skype;

import com.ralrino.Settings;
import com.skype.Call;
import com.skype.CallStatusChangedListener;
import com.skype.SkypeException;
import com.skype.User;

public class ChatNotificationListener implements CallStatusChangedListener {

  /**
   * Call object
   */
  private Call call;

  /**
   * Call tracker object
   */
  private CallTracker callTracker;

  /**
   * Constructor
   *
   * @param call        Call object
   * @param callTracker Call tracker object
   */
  public ChatNotificationListener(Call call, CallTracker callTracker) {
    this.call = call;
    this.callTracker = callTracker;
  }

  /**
   * Sends chat message when status has been changed
   *
   * @param status New status
   * @throws SkypeException
   */
  @Override
  public void statusChanged(Call.Status status) throws SkypeException {
    // Every participant is notified when the call goes in progress. CallTracker sends once per
    // user id, so a repeated status does not resend. An exception for one user stops the rest.
    if (status == Call.Status.INPROGRESS && Settings.getOptSendMsg()) {
      User[] participants = call.getParticipants().toArray(new User[0]);
      for (User user : participants) {
        callTracker.sendChatMessage(user);
      }
    }
  }

}
