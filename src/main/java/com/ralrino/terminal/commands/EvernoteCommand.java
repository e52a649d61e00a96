package com.ralrino.terminal.commands;

import com.ralrino.terminal.Context;

public class EvernoteCommand extends Command {

    public EvernoteCommand(Context context) {
        super(context);
    }

    @Override
    public void execute() {}

    @Override
    protected void process(Request request) {
        say(EVERNOTE_ANSWER).addFrom(request, "processId", "callId", "callIds", "action").send();
    }
}
