/*
 * Reports a call's start or stop. The factory sets the status just before execute runs. On a stop
 * after a snapshot was made, it first has the snapshot command save the record, and only then
 * replies.
 */
package com.ralrino.terminal.commands;

import com.ralrino.terminal.Context;

import java.util.HashMap;
import java.util.Map;

public class CallStatusCommand extends Command {

    public static enum Status {
        STARTED, STOPPED, NONE
    }

    private Status status;

    public void setStatus(Status status) {
        this.status = status;
    }

    public Status getStatus() {
        return status;
    }

    public CallStatusCommand(Context context) {
        super(context);
        setStatus(Status.NONE);
    }

    @Override
    public void execute() {

        // The status begins as NONE, which takes the stop branch just as STOPPED does.
        if (getStatus().equals(Status.STARTED)) {
            sayOk(STARTED_CALL);

        } else {
            if (context.madeSnapshot) {
                Map<String, String> request = new HashMap<String, String>();
                request.put(Context.ACTION, SnapCommand.SAVE_RECORD_ACTION);
                context.commandsProcessor.process(SNAPSHOT, request);
            }
            sayOk(STOPPED_CALL);
        }

    }
}
