// Stand-in for Play services' com.google.android.gms.drive.DriveContents: bytes on their way into the local
// Drive (see Drive), written to a hidden file until DriveFolder.createFile moves them in place.
package com.google.android.gms.drive;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.OutputStream;

public class DriveContents {
    final File mFile;

    DriveContents(File file) {
        mFile = file;
    }

    public OutputStream getOutputStream() {
        try {
            return new FileOutputStream(mFile);
        } catch (FileNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }
}
