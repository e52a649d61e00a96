/*
 * Replies with an UNKNOWN_COMMAND error and changes no state.
 */
package com.ralrino.terminal.commands;

import com.ralrino.terminal.Context;

public class UnknownCommand extends Command {

    public UnknownCommand(Context context) {
        super(context);
    }

    @Override
    public void execute() {
        sayError(UNKNOWN_COMMAND);
    }
}
