// Stand-in for the Skype client's Java API: one message of a chat.
package com.skype;

import java.util.Date;

public class ChatMessage {

    public enum Type {
        SAID
    }

    private final String id;
    private final Date time = new Date();
    private final User sender;
    private final String content;
    private final Chat chat;

    ChatMessage(String id, User sender, String content, Chat chat) {
        this.id = id;
        this.sender = sender;
        this.content = content;
        this.chat = chat;
    }

    public String getId() {
        return id;
    }

    public Date getTime() throws SkypeException {
        return time;
    }

    public Type getType() throws SkypeException {
        // Always SAID here, where the Skype client also reports other kinds of message, such as
        // emoted or members added.
        return Type.SAID;
    }

    public String getContent() throws SkypeException {
        return content;
    }

    public String getSenderId() throws SkypeException {
        return sender.getId();
    }

    public Chat getChat() throws SkypeException {
        return chat;
    }
}
