// Stand-in for Play services' com.google.android.gms.drive.DriveFile: a file of the local Drive (see Drive).
package com.google.android.gms.drive;

import java.io.File;

public class DriveFile extends DriveResource {
    DriveFile(File file) {
        super(file);
    }
}
