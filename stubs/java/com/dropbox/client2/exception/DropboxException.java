// Stand-in for the Dropbox SDK 1 (com.dropbox.client2), which no registry serves.
package com.dropbox.client2.exception;

public class DropboxException extends Exception {

    public DropboxException() {
    }

    public DropboxException(String message) {
        super(message);
    }

    public DropboxException(Throwable cause) {
        super(cause);
    }
}
