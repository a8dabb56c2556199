// Stand-in for the Dropbox client2 SDK's com.dropbox.client2.DropboxAPI: a small working Dropbox kept in a local
// folder, the one named by the System property "dropbox.stub.root", by default
// new File(System.getProperty("java.io.tmpdir"), "dropbox"); a Dropbox path "/a/b.jpg" is that folder's a/b.jpg.
// It answers as the service does: metadata of a missing path and createFolder of an existing one throw
// DropboxServerException 404 and 403. Uploads write the file, replacing one of the same name.
package com.dropbox.client2;

import com.dropbox.client2.exception.DropboxException;
import com.dropbox.client2.exception.DropboxServerException;
import com.dropbox.client2.session.Session;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class DropboxAPI<SESS_T extends Session> {
    private final SESS_T mSession;

    public DropboxAPI(SESS_T session) {
        mSession = session;
    }

    public SESS_T getSession() {
        return mSession;
    }

    private static File local(String path) {
        String root = System.getProperty("dropbox.stub.root",
                new File(System.getProperty("java.io.tmpdir"), "dropbox").getPath());
        return new File(root, path);
    }

    public Entry metadata(String path, int fileLimit, String hash, boolean list, String rev) throws DropboxException {
        File file = local(path);
        if (!file.exists()) {
            throw new DropboxServerException(DropboxServerException._404_NOT_FOUND, "Path not found: " + path);
        }
        return new Entry(file);
    }

    public Entry createFolder(String path) throws DropboxException {
        File folder = local(path);
        if (folder.exists()) {
            throw new DropboxServerException(DropboxServerException._403_FORBIDDEN, "Path exists: " + path);
        }
        if (!folder.mkdirs()) throw new DropboxException("Could not create " + path);
        return new Entry(folder);
    }

    public Entry putFile(String path, InputStream is, long length, String parentRev, ProgressListener listener)
            throws DropboxException {
        File file = local(path);
        file.getParentFile().mkdirs();
        try (OutputStream out = new FileOutputStream(file)) {
            byte[] buf = new byte[8192];
            long sent = 0;
            int read;
            while ((read = is.read(buf)) > 0) {
                out.write(buf, 0, read);
                sent += read;
                if (listener != null) listener.onProgress(sent, length);
            }
        } catch (IOException e) {
            throw new DropboxException(e.toString());
        }
        return new Entry(file);
    }

    public static class Entry {
        public boolean isDir;

        Entry(File file) {
            this.isDir = file.isDirectory();
        }
    }
}
