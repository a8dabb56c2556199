// Stand-in for Play services' com.google.android.gms.drive.DriveResource: a file or folder of the local Drive
// (see Drive).
package com.google.android.gms.drive;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.Status;

import java.io.File;

/**
 * getMetadata ignores the client and fails with code 1502 only when the file is gone from disk.
 */
public abstract class DriveResource {
    private static final int DRIVE_RESOURCE_NOT_AVAILABLE = 1502;
    final File mFile;

    DriveResource(File file) {
        mFile = file;
    }

    public DriveId getDriveId() {
        return new DriveId(mFile);
    }

    public PendingResult<MetadataResult> getMetadata(GoogleApiClient client) {
        DriveResult result = new DriveResult();
        if (mFile.exists()) {
            result.mMetadata = new Metadata(mFile);
        } else {
            result.mStatus = new Status(DRIVE_RESOURCE_NOT_AVAILABLE);
        }
        return new PendingResult<MetadataResult>(result);
    }

    public interface MetadataResult extends Result {
        Metadata getMetadata();
    }
}
