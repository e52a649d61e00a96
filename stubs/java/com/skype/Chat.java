// Stand-in for the Skype client's Java API: a chat of the profile with a call's participants or with one user.
package com.skype;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class Chat {

    private final String id;
    private final Call call;
    private final User user;
    private final List<ChatMessage> messages = new CopyOnWriteArrayList<ChatMessage>();

    /**
     * Members are the profile and the call's participants (call given) or the one user.
     */
    Chat(String id, Call call, User user) {
        this.id = id;
        this.call = call;
        this.user = user;
    }

    public String getId() {
        return id;
    }

    public User[] getAllMembers() throws SkypeException {
        List<User> members = new ArrayList<User>();
        members.add(Skype.getProfile().getUser());
        members.addAll(call != null ? call.getParticipants() : Collections.singletonList(user));
        return members.toArray(new User[0]);
    }

    public ChatMessage[] getAllChatMessages() throws SkypeException {
        return messages.toArray(new ChatMessage[0]);
    }

    /**
     * Said by the profile: the chat message listeners hear it as sent.
     */
    public ChatMessage send(String text) throws SkypeException {
        ChatMessage message = add(Skype.getProfile().getUser(), text);
        Skype.fireChatMessage(message, false);
        return message;
    }

    ChatMessage add(User sender, String text) {
        ChatMessage message = new ChatMessage(Skype.nextId(), sender, text, this);
        messages.add(message);
        return message;
    }
}
