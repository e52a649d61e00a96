package com.ralrino.skype;

import com.ralrino.Constant;
import com.ralrino.Settings;
import com.ralrino.conversation.ConversationType;
import com.skype.Chat;
import com.skype.ChatMessage;
import com.skype.ChatMessageAdapter;
import com.skype.SkypeException;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.apache.commons.collections.CollectionUtils;
import org.apache.log4j.Logger;

/**
 * Tracks all messages from call and passes them to the call tracker
 */
public class ChatMessagesRecorder extends ChatMessageAdapter {

  /**
   * Messages which were sent during call
   */
  private CallTracker callTracker;

  /**
   * All conversation participants
   */
  private Recorder recorder;

  /**
   * Lock for synchronized messages handler
   */
  private static Object lock = new Object();

  /**
   * Top count of last recorded messages
   */
  private final static int TOP_MESSAGE_COUNT = 10;

  private final static Logger LOGGER = Logger.getLogger(ChatMessagesRecorder.class);

  /**
   * Constructor
   *
   * @param callTracker Call tracker
   * @param recorder    Recorder
   */
  public ChatMessagesRecorder(CallTracker callTracker, Recorder recorder) {
    this.callTracker = callTracker;
    this.recorder = recorder;
  }

  /**
   * Save message to call messages if valid
   *
   * @param chatMessage Message
   */
  @Override
  public void chatMessageReceived(ChatMessage chatMessage)
      throws SkypeException {
    // The lock is static, so received messages are handled one at a time across all instances.
    // chatMessageSent does not take it.
    synchronized (lock) {
      if (isValid(chatMessage)) {
        logMessage(chatMessage);
        // The newest messages of the chat are scanned again, not just this one, so earlier
        // messages can be picked up. CallTracker ignores ids it already has.
        for (ChatMessage message : getLastMessages(chatMessage)) {
          if (isConversation(message)) {
            callTracker.addChatMessage(message);
          }
        }
      }
    }
  }


  /**
   * Save message to call messages if valid
   *
   * @param chatMessage Message
   */
  @Override
  public void chatMessageSent(ChatMessage chatMessage)
      throws SkypeException {
    if (isValid(chatMessage)) {
      logMessage(chatMessage);
      // A sent message is kept if it belongs to the conversation. The recording notice is also
      // kept when every chat member is a conversation user.
      if (isConversation(chatMessage)
          || (chatMessage.getContent().equals(Constant.CALL_IS_RECORDING) &&
             containsAllConversationUsers(chatMessage.getChat()))) {
        callTracker.addChatMessage(chatMessage);
      }
    }
  }

  /**
   * Checks if message was sent from conversation by checking message chat
   *
   * @param message Chat message
   * @return True if message was sent from current conversation
   * @throws SkypeException
   */
  private boolean isConversation(ChatMessage message) throws SkypeException {
    Chat chat = message.getChat();
    // Known chats decide first. Membership counts only when no chat is known yet.
    return callTracker.getChats().contains(chat) ||
           (callTracker.getChats().isEmpty() && containsConversationUsers(chat));
  }

  /**
   * Checks for chat users is subset of call participants, not equals because chat users can be < (chat can be with reply)
   *
   * @param chat Conversation chat
   * @return True if call have no other call participants
   * @throws SkypeException
   */
  private boolean containsConversationUsers(Chat chat) throws SkypeException {
    // True when every conversation user is a chat member, counted with repeats. The chat may have
    // extra members.
    return CollectionUtils.isSubCollection(recorder.getConversationUsers(), Arrays.asList(chat.getAllMembers()));
  }

  /**
   * Checks for chat users is equals to call participants. Condition need for replies in chat
   *
   * @param chat Conversation chat
   * @return True if call have no other call participants
   * @throws SkypeException
   */
  private boolean containsAllConversationUsers(Chat chat) throws SkypeException {
    // True when every chat member is a conversation user. The conversation may have more users.
    return recorder.getConversationUsers().containsAll(Arrays.asList(chat.getAllMembers()));
  }

  /**
   * Gets last messages from chat
   *
   * @param chatMessage Message
   * @return List of last messages
   * @throws SkypeException
   */
  private List<ChatMessage> getLastMessages(ChatMessage chatMessage) throws SkypeException {
    ChatMessage[] messages = chatMessage.getChat().getAllChatMessages();
    List<ChatMessage> topMessages = new ArrayList<ChatMessage>();
    // Sorts newest first by numeric id. Ids that do not parse count as equal.
    Arrays.sort(messages, new Comparator<ChatMessage>() {
      @Override
      public int compare(ChatMessage lhs, ChatMessage rhs) {
        try {
          return new Integer(rhs.getId()) - new Integer(lhs.getId());
        } catch (Exception e) {
          return 0;
        }
      }
    });
    try {
      for (int i = 0; i < Math.min(TOP_MESSAGE_COUNT, messages.length); i++) {
        topMessages.add(messages[i]);
      }
      // If the given message is not among the newest ten, the older messages are added as well,
      // down to the given message.
      if (!topMessages.contains(chatMessage) && topMessages.size() < messages.length) {
        for (int i = TOP_MESSAGE_COUNT; i < messages.length && !topMessages.contains(chatMessage); i++) {
          topMessages.add(messages[i]);
        }
      }
    } catch (Exception e) {

    }
    // Any exception is ignored and what was gathered is returned. It is reversed to oldest first.
    Collections.reverse(topMessages);
    return topMessages;
  }


  private boolean isValid(ChatMessage chatMessage) throws SkypeException {
    // Only said messages count, during a call in progress, with chat recording on, for the SKYPE
    // type.
    return chatMessage.getType() == ChatMessage.Type.SAID
           && callTracker.isInprogress()
           && Settings.getOptRecordChat()
           && callTracker.getType() == ConversationType.SKYPE;
  }

  /**
   * Logs chat message
   *
   * @param chatMessage Message
   */
  private void logMessage(ChatMessage chatMessage) throws SkypeException {
    LOGGER.info(
        new StringBuilder(chatMessage.getId()).append(" ")
            .append(chatMessage.getChat().getId()).append(" ")
            .append("[").append(chatMessage.getSenderId()).append("] ")
            .append(chatMessage.getContent()).toString()
    );
  }

}
