// Stand-in for the Skype client's Java API: a ChatMessageListener that does nothing.
package com.skype;

public class ChatMessageAdapter implements ChatMessageListener {

    public void chatMessageReceived(ChatMessage receivedChatMessage) throws SkypeException {
    }

    public void chatMessageSent(ChatMessage sentChatMessage) throws SkypeException {
    }
}
