/*
 * Answers with one INFO message holding the context's started, recording and video flags and its
 * current file path.
 */
package com.ralrino.terminal.commands;

import com.ralrino.terminal.Context;

/**
 * Reports the recording state held in the context.
 */
public class StatusCommand extends Command {

    public StatusCommand(Context context) {
        super(context);
    }

    @Override
    public void execute() {
        // Only reads the context, so it can be sent in any state.
        say(INFO).add("started", context.started)
                .add("recording", context.recording)
                .add("recordVideo", context.recordVideo)
                .add(Context.FILE_PATH, context.filePath)
                .send();
    }
}
