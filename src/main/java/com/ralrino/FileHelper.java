/*
 * Builds paths for recordings, logs and snapshots under the folders that Settings exposes, and
 * wraps small file-system tasks. Record paths come from the current time. Log, snapshot and audio
 * paths are derived from a record path by swapping the store folder text or the suffix, so they
 * rely on Settings returning the same folders on every call. Deletion runs on a background thread
 * that retries.
 */
package com.ralrino;

import java.io.File;
import java.io.IOException;
import java.text.MessageFormat;
import java.util.Date;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;
import org.apache.log4j.Logger;

public class FileHelper {

    /**
     * 100 * 1024 * 1024 = 104857600 bytes, which fits in int before widening to long.
     */
    public static final long MIN_FREE_SPACE = 100 * 1024 * 1024;

    public static final int DELETE_TRY_COUNT = 200;

    private static final Logger LOGGER = Logger.getLogger(FileHelper.class);

    public static boolean createDirs(String path) {

        File file = new File(path);

        // Also true when the path already exists, including as a regular file.
        return file.exists() || file.mkdirs();
    }

    public static boolean createFile(String filePath) {

        File outFile = new File(filePath);

        try {
            // createNewFile returns false for an existing file, so the exists check turns that
            // case into success as well.
            if (outFile.createNewFile() || outFile.exists()) {
                return true;
            }
        } catch (IOException e) {
            e.printStackTrace();
        }

        return false;
    }

    public static String getPath(String path) {

        return getPath(path, Constant.FILE_SEPARATOR);
    }

    public static String getPath(String path, String separator) {

        // Appends the separator only when it is missing: "logs" becomes "logs/" where the
        // separator is a slash, and "logs/" is unchanged.
        return path.endsWith(separator) ? path : path + separator;
    }

    public static String changeExtension(String filePath, String extension) {

        return FilenameUtils.removeExtension(filePath) + extension;
    }

    public static String getRecordFilePath(String extension) {

        String fileName = MessageFormat.format(
                Constant.FILENAME_PATTERN,
                Constant.FILENAME_TIMESTAMP.format(new Date())
        );

        // The store folder already ends in a separator; two calls within the same second give the
        // same path.
        return Settings.getStoreFolder() + fileName + extension;
    }

    public static String getSystemLogFilePath() {

        return Settings.getLogsFolder() + Constant.SYSTEM_LOG_FILE_NAME;
    }

    public static boolean hasFreeSpace() {

        // The comparison is strict, so exactly MIN_FREE_SPACE counts as not enough.
        return getUsableSpace() > MIN_FREE_SPACE;
    }

    public static long getUsableSpace() {

        return new File(Settings.getStoreFolder()).getUsableSpace();
    }

    /**
     * Returns at once. A new thread calls deleteQuietly up to 200 times with 100 ms pauses, about
     * 20 seconds at most, and stops once the file is gone. Whether the file still exists
     * afterwards decides which callback runs, and it runs on that thread.
     */
    public static void tryDelete(final File file, final Runnable onSuccess, final Runnable onFail) {

        new Thread(){
            @Override
            public void run() {

                for (int i = 0; i < DELETE_TRY_COUNT; i++) {
                    if (file != null && file.exists()) {
                        FileUtils.deleteQuietly(file);
                    } else {
                        break;
                    }

                    try {
                        Thread.sleep(100);
                    } catch (InterruptedException e) {
                    }
                }

                if (!file.exists()&&onSuccess!=null){
                    onSuccess.run();
                } else if (file.exists() && onFail != null){
                    onFail.run();
                }
            }
        }.start();

    }

    public static void tryDelete(File file) {

        tryDelete(file, null, null);
    }

    public static String getLogFilePath(String recordFilePath) {

        // Example: <root>records/X.mp4 becomes <root>logs/X.log; String.replace swaps every
        // occurrence of the store folder text.
        return changeExtension(
                recordFilePath.replace(Settings.getStoreFolder(), Settings.getLogsFolder()),
                Constant.LOG_FILE_EXTENSION
        );
    }

    public static File getSnapFolder(String recordFilePath) {

        File recordFile = new File(recordFilePath);
        File snapFolder;

        // A directory is returned as is; a file maps to <root>snapshots/<name without extension>.
        if (recordFile.isDirectory()) {
            snapFolder = recordFile;
        } else {
            String path = FilenameUtils.removeExtension(
                    recordFilePath.replace(Settings.getStoreFolder(), Settings.getSnapFolder())
            );

            snapFolder = new File(path);
        }

        return snapFolder;
    }

    public static File getAudioFile(String recordFilePath) {

        // X.mp4 maps to X-audio.mp4 in the same folder.
        return new File(
                FilenameUtils.removeExtension(recordFilePath)
                        + "-audio"
                        + Constant.VIDEO_FILE_EXTENSION
        );
    }
}
