/*
 * Tests which Skype chat messages a CallTracker keeps relative to the call's start time, and how
 * many messages a late message brings in from its chat.
 */
package com.ralrino.skype;

import static org.junit.Assert.assertEquals;

import com.ralrino.Settings;
import com.ralrino.conversation.ConversationType;
import com.skype.Chat;
import com.skype.ChatMessage;
import com.skype.Skype;

import java.util.Arrays;
import java.util.Date;

import org.junit.Test;

public class CallTrackerTest {

    @Test
    public void keepsMessagesSaidUpToTwoSecondsBeforeTheStart() throws Exception {
        CallTracker callTracker = new CallTracker();
        callTracker.reset();
        ChatMessage message = Skype.chat("bob").send("hi");
        long said = message.getTime().getTime();

        // A message said 2.5 s before the start is refused and one said 1.5 s before is kept, so
        // the window lies between the two.
        callTracker.setStartTime(new Date(said + 2500));
        callTracker.addChatMessage(message);
        assertEquals(0, callTracker.getChatMessages().size());

        callTracker.setStartTime(new Date(said + 1500));
        callTracker.addChatMessage(message);
        assertEquals(1, callTracker.getChatMessages().size());
    }

    @Test
    public void aLateMessageBringsTheOlderMessagesDownToItOnly() throws Exception {
        Settings.setOptRecordChat(true);
        Chat chat = Skype.chat("carol");
        // said a moment before the call, within the 2 s the tracker allows
        chat.send("before the call");
        CallTracker callTracker = new CallTracker();
        callTracker.reset();
        callTracker.setType(ConversationType.SKYPE);
        callTracker.addChats(Arrays.asList(chat));
        ChatMessage late = chat.send("late");
        for (int i = 0; i < 10; i++) {
            chat.send("newer " + i);
        }
        new ChatMessagesRecorder(callTracker, null).chatMessageReceived(late);
        // The chat then holds 12 messages: one before the call, the late one and ten newer ones.
        // Eleven of them are expected in the tracker.
        assertEquals(11, callTracker.getChatMessages().size());
    }
}
