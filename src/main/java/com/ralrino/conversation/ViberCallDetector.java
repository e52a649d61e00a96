/*
 * Reports a Viber conversation when Viber recording is enabled and Viber's process holds a UDP
 * connection; the base detector polls this and runs the handlers on each change.
 */
package com.ralrino.conversation;

import com.ralrino.Settings;
import com.ralrino.skype.Recorder;
import com.ralrino.tools.NetUtil;

import org.apache.log4j.Logger;

/**
 * A Viber conversation is Viber's process holding a UDP connection.
 */
public class ViberCallDetector extends CallDetector {

    public static final String PROCESS_NAME = "Viber";

    private static final Logger LOGGER = Logger.getLogger(ViberCallDetector.class);

    public ViberCallDetector(Recorder recorder) {
        super(recorder, ConversationType.VIBER);
    }

    @Override
    public boolean hasConversation() {
        try {
            return Settings.getOptRecord(getType()) && NetUtil.hasUDPConnection(PROCESS_NAME);
        } catch (Exception e) {
            // A failed lookup counts as no conversation, so the polling thread keeps running.
            LOGGER.error("Can't check Viber conversation", e);
            return false;
        }
    }
}
