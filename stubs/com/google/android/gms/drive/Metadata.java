// Stand-in for Play services' com.google.android.gms.drive.Metadata: title, kind and id of an item of the local
// Drive (see Drive).
package com.google.android.gms.drive;

import java.io.File;

public class Metadata {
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
}
