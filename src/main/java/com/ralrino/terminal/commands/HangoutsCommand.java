package com.ralrino.terminal.commands;

import com.ralrino.terminal.Context;

public class HangoutsCommand extends Command {

    public HangoutsCommand(Context context) {
        super(context);
    }

    @Override
    public void execute() {}

    @Override
    protected void process(Request request) {
        say(HANGOUTS_ANSWER).addFrom(request, "processId", "callId", "callIds", "action").send();
    }
}
