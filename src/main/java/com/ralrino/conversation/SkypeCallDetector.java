package com.ralrino.conversation;

import com.ralrino.Settings;
import com.ralrino.skype.Recorder;
import com.ralrino.tools.NetUtil;

import org.apache.log4j.Logger;

/**
 * With the Skype API a conversation is a connected Skype with a call in progress; without it,
 * Skype's process holding a UDP connection.
 */
public class SkypeCallDetector extends CallDetector {

    public static final String PROCESS_NAME = "Skype";

    private static final Logger LOGGER = Logger.getLogger(SkypeCallDetector.class);

    private volatile boolean connected = false;

    public SkypeCallDetector(Recorder recorder) {
        super(recorder, ConversationType.SKYPE);
    }

    public void setConnected(boolean connected) {
        this.connected = connected;
    }

    @Override
    public boolean hasConversation() {
        if (!Settings.getOptRecord(getType())) {
            return false;
        }
        try {
            if (Settings.getOptUseSkypeAPI()) {
                return connected && recorder.hasInProgressCalls();
            }
            return NetUtil.hasUDPConnection(PROCESS_NAME);
        } catch (Exception e) {
            LOGGER.error("Can't check Skype conversation", e);
            return false;
        }
    }
}
