package com.ralrino.conversation;

import com.ralrino.Settings;
import com.ralrino.media.MediaProcessor;
import com.ralrino.skype.Recorder;

/**
 * A conversation in a browser or an app of its own (Facebook, Hangouts) is an open window whose
 * title names the service.
 */
public class ExternalCallDetector extends CallDetector {

    public ExternalCallDetector(Recorder recorder, ConversationType type) {
        super(recorder, type);
    }

    @Override
    public boolean hasConversation() {
        return Settings.getOptRecord(getType()) && MediaProcessor.findWindow(getType()) != null;
    }
}
