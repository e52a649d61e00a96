package com.ralrino.conversation;

import com.ralrino.Constant;
import com.ralrino.Settings;
import com.ralrino.skype.Recorder;
import com.ralrino.skype.RecorderActionHandler;

import org.apache.log4j.Logger;

/**
 * Watches for a conversation of one type on its own thread and runs the handlers when one begins
 * or ends. Both auto flags mean "armed": the detector may still take that automatic action.
 * Auto start is armed at first, by the Skype connect and when a conversation ends; firing it or a
 * stop of the recording disarms it, so a recording stopped by hand isn't started again during the
 * same call. Auto stop is armed while the recorder records this type during a conversation and
 * disarmed by a new recording and once it fires, so a call that ends stops its recording once.
 */
public abstract class CallDetector {

    public static final long POLL_INTERVAL = 500;

    private static final Logger LOGGER = Logger.getLogger(CallDetector.class);

    protected final Recorder recorder;
    private final ConversationType type;
    private RecorderActionHandler startHandler;
    private RecorderActionHandler startCallHandler;
    private RecorderActionHandler stopHandler;
    private RecorderActionHandler stopCallHandler;
    private volatile boolean autoStart = true;
    private volatile boolean autoStop = false;
    private boolean conversation = false;

    public CallDetector(Recorder recorder, ConversationType type) {
        this.recorder = recorder;
        this.type = type;
    }

    public ConversationType getType() {
        return type;
    }

    public abstract boolean hasConversation();

    public void setAutoStart(boolean autoStart) {
        this.autoStart = autoStart;
    }

    public void setAutoStop(boolean autoStop) {
        this.autoStop = autoStop;
    }

    public void setStartHandler(RecorderActionHandler startHandler) {
        this.startHandler = startHandler;
    }

    public void setStartCallHandler(RecorderActionHandler startCallHandler) {
        this.startCallHandler = startCallHandler;
    }

    public void setStopHandler(RecorderActionHandler stopHandler) {
        this.stopHandler = stopHandler;
    }

    public void setStopCallHandler(RecorderActionHandler stopCallHandler) {
        this.stopCallHandler = stopCallHandler;
    }

    public void start() {
        Thread thread = new Thread() {
            public void run() {
                while (true) {
                    try {
                        check();
                        Thread.sleep(POLL_INTERVAL);
                    } catch (InterruptedException e) {
                        LOGGER.error(e);
                    } catch (Exception e) {
                        LOGGER.error("Call detector error", e);
                    }
                }
            }
        };
        thread.setName(Constant.CALL_DETECTOR_THREAD);
        thread.setDaemon(true);
        thread.start();
    }

    /**
     * One poll: compares the conversation with the last one seen and acts on the change.
     */
    protected void check() {
        boolean hasConversation = hasConversation();
        if (hasConversation && !conversation) {
            LOGGER.info("Conversation started: " + type);
            handle(startCallHandler);
        } else if (!hasConversation && conversation) {
            LOGGER.info("Conversation stopped: " + type);
            handle(stopCallHandler);
            if (autoStop && recorder.isStarted(type)) {
                autoStop = false;
                handle(stopHandler);
            }
            autoStart = true;
        }
        conversation = hasConversation;
        if (hasConversation) {
            if (recorder.isStarted(type)) {
                autoStop = true;
            } else if (autoStart && Settings.getOptStartRecording(type)) {
                autoStart = false;
                handle(startHandler);
            }
        }
    }

    private void handle(RecorderActionHandler handler) {
        if (handler != null) {
            handler.handle();
        }
    }
}
