// Stand-in for the Dropbox client2 SDK's com.dropbox.client2.exception.DropboxException: any failed call.
package com.dropbox.client2.exception;

public class DropboxException extends Exception {
    public DropboxException(String message) {
        super(message);
    }
}
