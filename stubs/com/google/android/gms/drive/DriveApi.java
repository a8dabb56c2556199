// Stand-in for Play services' com.google.android.gms.drive.DriveApi: the root folder, folders by id and new
// contents of the local Drive described in Drive.
package com.google.android.gms.drive;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.Status;

import java.io.File;
import java.io.IOException;

public class DriveApi {
    static final int INTERNAL_ERROR = 8;

    DriveApi() {
    }

    private static File root(GoogleApiClient client) {
        File root = new File(client.getContext().getFilesDir(), "drive");
        root.mkdirs();
        return root;
    }

    public DriveFolder getRootFolder(GoogleApiClient client) {
        return new DriveFolder(root(client));
    }

    public DriveFolder getFolder(GoogleApiClient client, DriveId driveId) {
        return new DriveFolder(driveId.mFile);
    }

    // The contents are written to a hidden file in the root until DriveFolder.createFile moves them in place.
    public PendingResult<DriveContentsResult> newDriveContents(GoogleApiClient client) {
        DriveResult result = new DriveResult();
        try {
            result.mContents = new DriveContents(File.createTempFile(".contents", null, root(client)));
        } catch (IOException e) {
            e.printStackTrace();
            result.mStatus = new Status(INTERNAL_ERROR);
        }
        return new PendingResult<DriveContentsResult>(result);
    }

    public interface DriveContentsResult extends Result {
        DriveContents getDriveContents();
    }

    public interface MetadataBufferResult extends Result {
        MetadataBuffer getMetadataBuffer();
    }

    public interface DriveIdResult extends Result {
        DriveId getDriveId();
    }
}
