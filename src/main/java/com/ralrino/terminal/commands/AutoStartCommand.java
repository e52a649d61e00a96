/*
 * Answers the autostart request once per session: the first call sends the autostart reply and
 * clears the shared flag, so later calls send nothing.
 */
package com.ralrino.terminal.commands;

import com.ralrino.terminal.Context;

/**
 * Autostart command do start, just for info
 */
public class AutoStartCommand extends Command {

    public AutoStartCommand(Context context) {
        super(context);
    }

    @Override
    public void execute() {
        if (context.availableAutostart) {
            sayOk(START_AUTO);
            context.availableAutostart = false;
        }
    }
}
