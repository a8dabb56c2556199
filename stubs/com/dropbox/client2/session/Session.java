// Stand-in for the Dropbox client2 SDK's com.dropbox.client2.session.Session: what DropboxAPI runs on, and the
// kinds of access an app asks for.
package com.dropbox.client2.session;

public interface Session {
    enum AccessType { APP_FOLDER }
}
