/*
 * Takes screenshots of the conversation window and manages the folder they are saved in, for the
 * client's snapshot requests. make waits for the window, opens a snapshot-only recording session
 * when nothing is being recorded, and writes one image per call; save closes that session and
 * reports it like a recording. The context's madeSnapshot flag links these steps. make sets it,
 * save clears it and stops the recorder, process only accepts save while it is set, and
 * StartCommand waits on it before starting a real recording.
 */
package com.ralrino.terminal.commands;

import com.ralrino.Constant;
import com.ralrino.FileHelper;
import com.ralrino.media.MediaProcessor;
import com.ralrino.terminal.Context;

import java.awt.AWTException;
import java.awt.Rectangle;
import java.awt.Robot;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import javax.imageio.ImageIO;

import org.apache.commons.io.FilenameUtils;
import org.apache.log4j.Logger;

public class SnapCommand extends Command {
    public static final int TRY_COUNT = 100;
    public static final String MAKE_ACTION = "make";
    public static final String GET_FILES_ACTION = "get-files";
    public static final String REMOVE_FILES_ACTION = "remove-files";
    public static final String SAVE_RECORD_ACTION = "save-record";
    public static final String EXISTS_ACTION = "exists";
    private static final Logger LOGGER = Logger.getLogger(SnapCommand.class);
    /**
     * Start time of the current snapshot session in milliseconds. Only make on this instance sets
     * it, and save reads it.
     */
    private long start;

    public SnapCommand(Context context) {
        super(context);
    }

    @Override
    public void execute() {

    }

    @Override
    public void process(Request request) {
        Response response = say(SNAPSHOT_ANSWER);

        String action = request.getAction();
        try {
            response.addFrom(request, Context.PROCESS_ID, Context.ACTION);

            if (MAKE_ACTION.equals(action)) {
                make(response);
            } else if (GET_FILES_ACTION.equals(action)) {
                findFiles(request, response);
            } else if (SAVE_RECORD_ACTION.equals(action) && context.madeSnapshot) {
                save(response);
            } else if (REMOVE_FILES_ACTION.equals(action)) {
                // Deletes both the snapshot folder and the log file that FileHelper derives from
                // the request's file path.
                FileHelper.tryDelete(request.getSnapFolder());
                FileHelper.tryDelete(new File(FileHelper.getLogFilePath(request.getFilePath())));
            } else if (EXISTS_ACTION.equals(action)) {
                response.addFrom(request, Context.ELEMENT_ID).add(Context.EXISTS, request.getSnapshots().size() > 0);
            }
        } catch (Exception e) {
            LOGGER.error(e);
            response.addError(e);
        } finally {
            response.send();
        }
    }

    private void make(Response response) throws AWTException, IOException {
        MediaProcessor processor = MediaProcessor.getInstance(context.recorder.getStreamProcessor(), context.recorder);
        int tries = 0;
        LOGGER.debug(processor);
        // Polls for the conversation window every 100 ms. After more than TRY_COUNT failed tries,
        // roughly ten seconds, make returns without a snapshot and without adding an error.
        while (!processor.hasConversation()) {
            processor.findConversationWindow();

            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                LOGGER.error(e);
            }

            if (++tries > TRY_COUNT) {
                return;
            }
        }

        // A snapshot session starts only when no recording or session is running. Later makes
        // reuse its file path, so all images of the session share one folder.
        if (!context.recording && !context.madeSnapshot) {
            context.madeSnapshot = true;
            start = System.currentTimeMillis();
            context.filePath = FileHelper.getRecordFilePath(Constant.SNAPSHOT_FILE_EXTENSION);
            context.recordVideo = false;

            context.recorder.start(context, true);
        }

        File snapFolder = FileHelper.getSnapFolder(context.filePath);
        LOGGER.debug(snapFolder);
        // Each image is named by the current time in milliseconds plus the snapshot extension, so
        // later shots get larger numbers.
        File snapFile = new File(snapFolder, System.currentTimeMillis() + Constant.SNAPSHOT_FILE_EXTENSION);
        LOGGER.debug(snapFile);
        Rectangle area = processor.getConversationArea();
        LOGGER.debug(area);
        // When both coordinates are negative, the whole screen is captured instead of the
        // conversation area.
        if (area.getX() < 0 && area.getY() < 0) {
            area = MediaProcessor.getFullScreen();
            LOGGER.debug(area);
        }
        BufferedImage snapshot = new Robot().createScreenCapture(area);

        if (!snapFolder.exists()) {
            snapFolder.mkdirs();
        }

        // The ImageIO format name is the snapshot extension without its dot.
        ImageIO.write(snapshot, Constant.SNAPSHOT_FILE_EXTENSION.replace(".", ""), snapFile);
    }

    private void findFiles(Request request, Response response) throws IOException {
        List<String> filePaths = new ArrayList<String>();
        for (File file : request.getSnapshots()) {
            filePaths.add(file.getCanonicalPath());
        }

        response.add(Context.FILE_PATHS, filePaths);
    }

    private void save(Response response) {
        String title = FilenameUtils.removeExtension(new File(context.filePath).getName());
        // The length is in whole seconds since make opened the session, truncated, so 95,400 ms
        // gives 95.
        Long length = TimeUnit.MILLISECONDS.toSeconds(System.currentTimeMillis() - start);

        // The snapshot folder is reported as the file path and the type as snapshot, which
        // Request.getUploadMedia treats as having no media file.
        response.add(Context.FILE_PATH, FileHelper.getSnapFolder(context.filePath)).add(Context.TITLE, title)
                .add(Context.CALL_LENGTH, length.toString()).add(Context.CHAT_MESSAGES, "").add(Context.TYPE, Context.SNAPSHOT_TYPE)
                .add(Context.CALL_PARTICIPANTS, context.recorder.getCallTracker().getParticipants()).add(Context.CALL_DATE, start)
                .add(Context.CALL_SOURCE, context.recorder.getCallTracker().getType());

        // Clearing the flag ends StartCommand's wait loop; the recorder is stopped afterwards.
        context.madeSnapshot = false;
        context.recorder.stop();
    }
}
