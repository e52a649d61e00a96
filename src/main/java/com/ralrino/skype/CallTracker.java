package com.ralrino.skype;

import com.ralrino.Constant;
import com.ralrino.conversation.ConversationType;
import com.ralrino.entities.Message;
import com.skype.Chat;
import com.skype.ChatMessage;
import com.skype.Skype;
import com.skype.SkypeException;
import com.skype.User;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.simpleframework.http.Query;
import org.simpleframework.http.Request;
import org.simpleframework.http.Response;
import org.simpleframework.http.core.Container;
import org.simpleframework.http.core.ContainerServer;
import org.simpleframework.transport.Server;
import org.simpleframework.transport.connect.SocketConnection;

/**
 * Get info of all the call participants
 */
public class CallTracker {

  /**
   * List of participants
   */
  private final List<String> participants = Collections.synchronizedList(new ArrayList<String>());

  /**
   * List of sent messages
   */
  private final List<String> sentMessages = Collections.synchronizedList(new ArrayList<String>());

  /**
   * Start time
   */
  private Date startTime;

  /**
   * End time
   */
  private Date endTime;

  /**
   * Call is in progress
   */
  private boolean inprogress;

  /**
   * List of messages
   */
  private List<ChatMessage> chatMessages;

  /**
   * Collection of all conversation
   */
  private Set<Chat> chats;

  /**
   * Contains added chat messages ids
   */
  private static Set<String> addedIds;

  /**
   * Conversation type
   */
  private ConversationType type;

  private final static Logger LOGGER = Logger.getLogger(CallTracker.class);

  /**
   * http server
   */
  private Server server;

  /**
   * @return True if call was in progress
   */
  public boolean wasInprogress() {
    return inprogress;
  }

  /**
   * @return True if call is in progress
   */
  public boolean isInprogress() {
    // This depends only on the times, not on the inprogress flag. It holds from reset(), which
    // sets the start, until finish().
    return getStartTime() != null && getEndTime() == null;
  }

  /**
   * @param inprogress Call is in progress
   */
  public void setInprogress(boolean inprogress) {
    this.inprogress = inprogress;
  }

  /**
   * @return Start time
   */
  public Date getStartTime() {
    return startTime;
  }

  /**
   * @param startTime Start time
   */
  public void setStartTime(Date startTime) {
    this.startTime = startTime;
  }

  /**
   * @return End time
   */
  public Date getEndTime() {
    return endTime;
  }

  public void setEndTime(Date endTime) {
    this.endTime = endTime;
  }

  /**
   * Constructor
   */
  public CallTracker() {
    // Listens for HTTP requests. A "participants" query value holds comma-separated names, and
    // each is added while wasInprogress() is set. Every response is closed. If the server fails to
    // start, that is logged and the tracker still works.
    Container container = new Container() {

      /**
       * {@inheritDoc}
       */
      @Override
      public void handle(Request req, Response resp) {
        try {
          Query query = req.getQuery();
          String participants = query.get("participants");
          if (StringUtils.isNotBlank(participants) && wasInprogress()) {
            // Names are not trimmed, so " b" and "b" count as different participants.
            String[] splits = participants.split(",");
            for (String split : splits) {
              addParticipant(split);
            }
          }
        } catch (Exception e) {
          LOGGER.error(e);
        }
        try {
          resp.close();
        } catch (IOException e) {
          LOGGER.error(e);
        }
      }
    };
    try {
      server = new ContainerServer(container);
      SocketConnection connection = new SocketConnection(server);
      // getByName(null) gives the loopback address, so only local processes can reach port 9876.
      SocketAddress address = new InetSocketAddress(InetAddress.getByName(null), 9876);
      connection.connect(address);
    } catch (Exception e) {
      LOGGER.error(e);
    }
  }

  /**
   * Saves participant name
   *
   * @param user Participant
   */
  public void addParticipant(User user) {
    addParticipant(getParticipantInfo(user));
  }

  /**
   * Holding the list's lock makes the check and the add one step, so no name is added twice.
   */
  private void addParticipant(String name) {
    synchronized (participants) {
      if (!participants.contains(name)) {
        participants.add(name);
        LOGGER.info("Call partner is " + name);
      }
    }

  }

  /**
   * Add participants to collection of all participants
   *
   * @param users collection of participants
   */
  public void addParticipants(Collection<User> users) {
    for (User user : users) {
      addParticipant(user);
    }
  }

  /**
   * Sends chat message to {@code user}
   *
   * @param user User
   */
  public void sendChatMessage(User user) throws SkypeException {
    // At most one notice is sent per user id until reset() clears the list. The send happens
    // inside the lock, so other callers wait for it.
    synchronized (sentMessages) {
      if (!sentMessages.contains(user.getId())) {
        Skype.chat(user.getId()).send(
            Constant.CALL_IS_RECORDING
        );
        sentMessages.add(user.getId());
        LOGGER.info("Sent message about recording call to " + user);
      }
    }
  }

  /**
   * Gets information about participants
   *
   * @param user Participant
   * @return String which contains information of participant
   */
  private String getParticipantInfo(User user) {
    StringBuilder builder = new StringBuilder();
    // The result is "id (full name)". Either part is left out when it is null or empty, and a
    // failed full-name lookup is logged with the id kept.
    if (user.getId() != null && !user.getId().equals("")) {
      builder.append(user.getId());
    }
    try {
      if (user.getFullName() != null && !user.getFullName().equals("")) {
        builder.append(" (").append(user.getFullName()).append(")");
      }
    } catch (SkypeException e) {
      LOGGER.error("Can't get full name for user with id " + user.getId(), e);
    }
    return builder.toString();
  }

  /**
   * Finishes call
   */
  public void finish() {
    endTime = new Date();
  }

  /**
   * Reset all call status
   */
  public void reset() {
    // Starts a new call, so isInprogress() is true right away. chatMessages, addedIds and chats
    // are created only here. reset() must run before addChatMessage, getChats or getChatMessages.
    synchronized (participants) {
      setEndTime(null);
      setStartTime(new Date());
      participants.clear();
      sentMessages.clear();
      setInprogress(false);
      chatMessages = new ArrayList<ChatMessage>();
      addedIds = new HashSet<String>();
      chats = new HashSet<Chat>();
    }
  }

  /**
   * @return startTime of current call
   */
  public String getStart() {
    // This needs a start time, which reset() sets.
    return startTime.toString();
  }

  /**
   * @return endTime of current call
   */
  public String getEnd() {
    return endTime != null ? endTime.toString() : "unknown";
  }

  /**
   * @return List of participants and information about them
   */
  public List<String> getParticipants() {
    // This is the live synchronized list, so code iterating it must synchronize on it.
    return participants;
  }

  /**
   * @return Messages of current conversation which were sent during the call
   */
  public List<Message> getChatMessages() {
    List<Message> messages = new ArrayList<Message>();
    // Sorts the stored list in place by ascending numeric id. Ids that do not parse count as
    // equal.
    Collections.sort(chatMessages, new Comparator<ChatMessage>() {
      @Override
      public int compare(ChatMessage lhs, ChatMessage rhs) {
        try {
          return new Integer(lhs.getId()) - new Integer(rhs.getId());
        } catch (Exception e) {
          return 0;
        }
      }
    });
    for (ChatMessage chatMessage : chatMessages) {
      messages.add(new Message(chatMessage));
    }
    return messages;
  }

  /**
   * Add message to call messages
   *
   * @param message Chat message
   */
  public void addChatMessage(ChatMessage message) throws SkypeException {
    // The list's lock, which reset() holds while it replaces the set.
    synchronized (participants) {
      // Ids already seen are skipped, and so are messages from too long before the call started.
      if (!addedIds.contains(message.getId()) && isValidTime(message)) {
        chatMessages.add(message);
        addedIds.add(message.getId());
        LOGGER.info("Added chat message with id " + message.getId());
      }
    }
  }

  /**
   * Checks message time to hit in call limits
   *
   * @param message Chat message
   * @return True if message sent during current call
   * @throws SkypeException
   */
  private boolean isValidTime(ChatMessage message) throws SkypeException {
    Date time = message.getTime();
    // Accepts any message after the start, or within 2000 ms of it. With the start at t, a message
    // at t-1500 ms is kept and one at t-2500 ms is rejected.
    return getStartTime().before(time) ||
           Math.abs(getStartTime().getTime() - time.getTime()) < 2000;
  }

  /**
   * @return All chats
   */
  public Collection<Chat> getChats() {
    // This is the live set, not a copy.
    return chats;
  }

  /**
   * Removes chat from collection
   *
   * @param chat Chat
   */
  public void removeChat(Chat chat) {
    getChats().remove(chat);
  }

  /**
   * Add chats to list
   *
   * @param chats Chats
   */
  public void addChats(List<Chat> chats) {
    getChats().addAll(chats);
  }

  /**
   * @return Conversation type
   */
  public ConversationType getType() {
    return type;
  }

  /**
   * @param type Conversation type
   */
  public void setType(ConversationType type) {
    this.type = type;
  }

}
