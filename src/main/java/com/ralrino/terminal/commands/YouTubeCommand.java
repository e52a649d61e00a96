package com.ralrino.terminal.commands;

import com.ralrino.terminal.Context;

public class YouTubeCommand extends Command {

    public YouTubeCommand(Context context) {
        super(context);
    }

    @Override
    public void execute() {}

    @Override
    protected void process(Request request) {
        say(YOUTUBE_ANSWER).addFrom(request, "processId", "callId", "callIds", "action").send();
    }
}
