// Stand-in for Play services' com.google.android.gms.drive.DriveFolder: a folder of the local Drive (see Drive)
// that makes files and folders and answers queries over its children.
package com.google.android.gms.drive;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.drive.query.Query;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * createFolder hands back an existing folder of the same title as a success, whereas Drive makes a
 * second folder with that title; every method here ignores its client argument.
 */
public class DriveFolder extends DriveResource {
    DriveFolder(File folder) {
        super(folder);
    }

    public PendingResult<DriveFileResult> createFile(GoogleApiClient client, MetadataChangeSet changeSet,
                                                     DriveContents contents) {
        DriveResult result = new DriveResult();
        File file = new File(mFile, changeSet.mTitle);
        if (contents.mFile.renameTo(file)) {
            result.mFile = new DriveFile(file);
        } else {
            result.mStatus = new Status(DriveApi.INTERNAL_ERROR);
        }
        return new PendingResult<DriveFileResult>(result);
    }

    public PendingResult<DriveFolderResult> createFolder(GoogleApiClient client, MetadataChangeSet changeSet) {
        DriveResult result = new DriveResult();
        File folder = new File(mFile, changeSet.mTitle);
        if (folder.mkdirs() || folder.isDirectory()) {
            result.mFolder = new DriveFolder(folder);
        } else {
            result.mStatus = new Status(DriveApi.INTERNAL_ERROR);
        }
        return new PendingResult<DriveFolderResult>(result);
    }

    public PendingResult<DriveApi.MetadataBufferResult> queryChildren(GoogleApiClient client, Query query) {
        List<Metadata> found = new ArrayList<Metadata>();
        File[] children = mFile.listFiles();
        if (children != null) {
            for (File child : children) {
                Metadata metadata = new Metadata(child);
                if (!child.getName().startsWith(".") && query.matches(metadata)) found.add(metadata);
            }
        }
        DriveResult result = new DriveResult();
        result.mBuffer = new MetadataBuffer(found);
        return new PendingResult<DriveApi.MetadataBufferResult>(result);
    }

    public interface DriveFileResult extends Result {
        DriveFile getDriveFile();
    }

    public interface DriveFolderResult extends Result {
        DriveFolder getDriveFolder();
    }
}
