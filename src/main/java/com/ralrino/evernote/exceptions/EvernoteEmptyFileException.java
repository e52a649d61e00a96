/*
 * Checked exception for a note judged empty by size; its message is built from the stored file
 * name on each call.
 */
package com.ralrino.evernote.exceptions;

public class EvernoteEmptyFileException extends Exception {
    private String fileName;

    public EvernoteEmptyFileException(String fileName) {
        this.fileName = fileName;
    }

    @Override
    public String getMessage() {
        return "Audio file " + fileName + " is empty and can't be posted to Evernote!";
    }
}
