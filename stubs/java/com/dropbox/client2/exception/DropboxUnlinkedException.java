// Stand-in for the Dropbox SDK 1 (com.dropbox.client2): access was not (or no longer) allowed.
package com.dropbox.client2.exception;

public class DropboxUnlinkedException extends DropboxException {
}
