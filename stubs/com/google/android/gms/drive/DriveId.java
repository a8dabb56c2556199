// Stand-in for Play services' com.google.android.gms.drive.DriveId: names a file or folder of the local Drive
// (see Drive) by its place on disk.
package com.google.android.gms.drive;

import java.io.File;

public class DriveId {
    final File mFile;

    DriveId(File file) {
        mFile = file;
    }

    public DriveFile asDriveFile() {
        return new DriveFile(mFile);
    }
}
