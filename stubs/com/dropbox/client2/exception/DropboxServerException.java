// Stand-in for the Dropbox client2 SDK's com.dropbox.client2.exception.DropboxServerException: the service
// refused a call; its message starts with the HTTP code (404: no such path, 403: already there).
package com.dropbox.client2.exception;

public class DropboxServerException extends DropboxException {
    public static final int _403_FORBIDDEN = 403;
    public static final int _404_NOT_FOUND = 404;

    public DropboxServerException(int error, String message) {
        super(error + " " + message);
    }
}
