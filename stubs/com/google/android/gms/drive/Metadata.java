// Stand-in for Play services' com.google.android.gms.drive.Metadata: title, kind, id and mime type of an item of
// the local Drive (see Drive); mime types live in the folder's ".meta" properties file.
package com.google.android.gms.drive;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Properties;

public class Metadata {
    private static final String META = ".meta";
    private final File mFile;

    Metadata(File file) {
        mFile = file;
    }

    public String getTitle() {
        return mFile.getName();
    }

    public boolean isFolder() {
        return mFile.isDirectory();
    }

    public DriveId getDriveId() {
        return new DriveId(mFile);
    }

    public String getMimeType() {
        return isFolder() ? "application/vnd.google-apps.folder" : load(mFile.getParentFile()).getProperty(getTitle());
    }

    private static Properties load(File folder) {
        Properties meta = new Properties();
        File file = new File(folder, META);
        if (file.exists()) {
            try (InputStream in = new FileInputStream(file)) {
                meta.load(in);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return meta;
    }

    static synchronized boolean setMimeType(File file, String mimeType) {
        if (mimeType == null) return true;
        Properties meta = load(file.getParentFile());
        meta.setProperty(file.getName(), mimeType);
        try (OutputStream out = new FileOutputStream(new File(file.getParentFile(), META))) {
            meta.store(out, null);
            return true;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
    }
}
