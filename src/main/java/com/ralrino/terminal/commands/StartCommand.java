/*
 * Starts a recording when the client asks, after checking the storage folders and free disk space.
 * If a snapshot session is open, it first sends a save-record request to the snapshot command and
 * waits for the context's madeSnapshot flag to clear. It then marks the context as started and
 * recording and starts the recorder.
 */
package com.ralrino.terminal.commands;

import com.ralrino.FileHelper;
import com.ralrino.Settings;
import com.ralrino.terminal.Context;

import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Logger;

public class StartCommand extends Command {
    private static final Logger LOGGER = Logger.getLogger(StartCommand.class);

    public StartCommand(Context context) {
        super(context);
    }

    @Override
    public void execute() {
        // The logs folder is only created if creating the store folder succeeded, since && stops
        // at the first false.
        boolean createdDirs = FileHelper.createDirs(Settings.getStoreFolder())
                && FileHelper.createDirs(Settings.getLogsFolder());

        if (!createdDirs) {
            sayError("#error.folder");
            return;
        }
        
        if (!FileHelper.hasFreeSpace()) {
        	sayError("#error.no.free.space");
        	return;
        }
        
        // A start while already started or recording is refused with NOT_ALLOWED.
        if (!context.started && !context.recording) {
        	// wait till snapshot stop recording if it working
            if (context.madeSnapshot){
                Map<String, String> request = new HashMap<String, String>();
                request.put(Context.ACTION, SnapCommand.SAVE_RECORD_ACTION);
                context.commandsProcessor.process(SNAPSHOT, request);
                // Waits in 100 ms steps for SnapCommand.save to clear the flag. Nothing else here
                // ends the loop, so it lasts until the flag is cleared.
                while (context.madeSnapshot) {
                    try {
                        Thread.sleep(100);
                    } catch (InterruptedException e) {
                        LOGGER.error(e);
                    }
                }
            }
            
            context.started = true;
            context.recording = true;
            context.recorder.start(context);
            
            sayOk(STARTED_RECORDING);
        } else {
            sayError(NOT_ALLOWED);
        }
    }
}
