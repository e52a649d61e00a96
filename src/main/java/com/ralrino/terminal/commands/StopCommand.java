/*
 * Ends a recording or a pending start and answers with STOPPED_RECORDING. When a recording
 * actually ran, the answer also describes it from the recorder's CallTracker and the context's
 * file path.
 */
package com.ralrino.terminal.commands;

import com.ralrino.entities.Message;
import com.ralrino.skype.CallTracker;
import com.ralrino.terminal.Context;

import java.io.File;
import java.util.concurrent.TimeUnit;

import org.apache.commons.io.FilenameUtils;
import org.apache.log4j.Logger;
import org.json.JSONArray;
import org.json.JSONException;

public class StopCommand extends Command {
    private static final Logger LOGGER = Logger.getLogger(StopCommand.class);

    public StopCommand(Context context) {
        super(context);
    }

    /**
     * Stops the recording and describes the record. A stop while start still waits for a
     * conversation ends the wait; no record exists then, so the answer carries none.
     */
    @Override
    public void execute() {
        // Neither started nor recording means there is nothing to stop, so NOT_ALLOWED is sent and
        // no state changes.
        if (!context.started && !context.recording) {
            sayError(NOT_ALLOWED);
            return;
        }
        // Captured before stop so the later branch knows whether a recording really ran.
        boolean recorded = context.recorder.isStarted();
        context.recorder.stop();
        context.started = false;
        context.recording = false;
        // Marks autostart as available again once the recording has stopped.
        context.availableAutostart = true;

        Response response = say(STOPPED_RECORDING);
        if (recorded) {
            CallTracker callTracker = context.recorder.getCallTracker();
            // The title is the file name without its extension, so "/rec/call.mp3" gives "call".
            String title = FilenameUtils.removeExtension(new File(context.filePath).getName());
            // Truncated to whole seconds: a start at 10:00:00.000 and an end at 10:01:30.500 give
            // 90500 ms and then 90.
            Long length = TimeUnit.MILLISECONDS.toSeconds(
                    callTracker.getEndTime().getTime() - callTracker.getStartTime().getTime());
            JSONArray messages = new JSONArray();
            // A message that fails to convert is logged and left out; the others are still sent.
            for (Message message : callTracker.getChatMessages()) {
                try {
                    messages.put(message.toJSON());
                } catch (JSONException e) {
                    LOGGER.error(e);
                }
            }
            response.add(Context.FILE_PATH, context.filePath).add(Context.TITLE, title)
                    .add(Context.CALL_LENGTH, length.toString()).add(Context.CHAT_MESSAGES, messages)
                    .add(Context.CALL_PARTICIPANTS, callTracker.getParticipants())
                    .add(Context.CALL_DATE, callTracker.getStartTime().getTime())
                    .add(Context.CALL_SOURCE, callTracker.getType())
                    .add(Context.TYPE, context.recordVideo ? Context.VIDEO_TYPE : Context.AUDIO_TYPE);
        }
        response.send();
    }
}
