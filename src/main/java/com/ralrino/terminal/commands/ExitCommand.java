package com.ralrino.terminal.commands;

import com.ralrino.terminal.Context;

import org.apache.log4j.Logger;

/**
 * Stops a running recording as the stop command does, says goodbye and ends the process.
 */
public class ExitCommand extends Command {

    private static final Logger LOGGER = Logger.getLogger(ExitCommand.class);

    public ExitCommand(Context context) {
        super(context);
    }

    @Override
    public void execute() {
        if (context.started || context.recording) {
            context.commandsProcessor.process(STOP);
        }
        sayOk(BYE);
        LOGGER.info("Exit");
        System.exit(0);
    }
}
