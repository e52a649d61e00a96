package com.ralrino.terminal.commands;

import com.ralrino.terminal.Context;

public class FacebookCommand extends Command {

    public FacebookCommand(Context context) {
        super(context);
    }

    @Override
    public void execute() {}

    @Override
    protected void process(Request request) {
        say(FACEBOOK_ANSWER).addFrom(request, "processId", "callId", "callIds", "action").send();
    }
}
