package com.ralrino.skype;

import static org.junit.Assert.assertEquals;

import com.skype.ChatMessage;
import com.skype.Skype;

import java.util.Date;

import org.junit.Test;

public class CallTrackerTest {

    @Test
    public void keepsMessagesSaidUpToTwoSecondsBeforeTheStart() throws Exception {
        CallTracker callTracker = new CallTracker();
        callTracker.reset();
        ChatMessage message = Skype.chat("bob").send("hi");
        long said = message.getTime().getTime();

        callTracker.setStartTime(new Date(said + 2500));
        callTracker.addChatMessage(message);
        assertEquals(0, callTracker.getChatMessages().size());

        callTracker.setStartTime(new Date(said + 1500));
        callTracker.addChatMessage(message);
        assertEquals(1, callTracker.getChatMessages().size());
    }
}
