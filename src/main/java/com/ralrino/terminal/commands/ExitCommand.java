package com.ralrino.terminal.commands;

import com.ralrino.Constant;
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

    /**
     * The record's encoding runs on its own thread, which is waited for so the file is complete.
     */
    @Override
    public void execute() {
        if (context.started || context.recording) {
            context.commandsProcessor.process(STOP);
            for (Thread thread : Thread.getAllStackTraces().keySet()) {
                if (Constant.MP3_THREAD_NAME.equals(thread.getName())
                        || Constant.VIDEO_THREAD_NAME.equals(thread.getName())) {
                    try {
                        thread.join();
                    } catch (InterruptedException e) {
                        LOGGER.error(e);
                    }
                }
            }
        }
        sayOk(BYE);
        LOGGER.info("Exit");
        System.exit(0);
    }
}
