/*
 * Deletes the files that belong to one recording, all worked out from the request's file path: the
 * audio and video files with the same base name, its log, its audio file and its snapshot folder.
 * Each one is passed to the delete helper, and no reply is sent.
 */
package com.ralrino.terminal.commands;

import com.ralrino.Constant;
import com.ralrino.FileHelper;
import com.ralrino.terminal.Context;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class DeleteCommand extends Command {

    public DeleteCommand(Context context) {
        super(context);
    }

    @Override
    public void execute() {}

    @Override
    protected void process(Request request) {
        // The whole list is built first, before any deletion starts.
        List<File> deleteFiles = new ArrayList<File>();
        String filePath = request.getFilePath();

        deleteFiles.add(new File(FileHelper.changeExtension(filePath, Constant.AUDIO_FILE_EXTENSION)));
        deleteFiles.add(new File(FileHelper.changeExtension(filePath, Constant.VIDEO_FILE_EXTENSION)));
        deleteFiles.add(new File(FileHelper.getLogFilePath(filePath)));
        deleteFiles.add(FileHelper.getAudioFile(filePath));
        deleteFiles.add(FileHelper.getSnapFolder(filePath));

        for (File file : deleteFiles) {
            FileHelper.tryDelete(file);
        }
    }

}
