// Stand-in for the Skype client's Java API: hears chat messages received and sent.
package com.skype;

public interface ChatMessageListener {

    void chatMessageReceived(ChatMessage receivedChatMessage) throws SkypeException;

    void chatMessageSent(ChatMessage sentChatMessage) throws SkypeException;
}
