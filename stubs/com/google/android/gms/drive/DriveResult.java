// Stand-in for Play services' Drive results (the DriveApi, DriveFolder and DriveResource results): one
// class behind all of them.
package com.google.android.gms.drive;

import com.google.android.gms.common.api.Status;

/**
 * One object answers every Drive result type; any getter the producing call did not set returns
 * null.
 */
class DriveResult implements DriveApi.DriveContentsResult, DriveApi.MetadataBufferResult,
        DriveFolder.DriveFileResult, DriveFolder.DriveFolderResult, DriveResource.MetadataResult {
    Status mStatus = Status.RESULT_SUCCESS;
    DriveContents mContents;
    MetadataBuffer mBuffer;
    DriveFile mFile;
    DriveFolder mFolder;
    Metadata mMetadata;

    @Override
    public Status getStatus() {
        return mStatus;
    }

    @Override
    public DriveContents getDriveContents() {
        return mContents;
    }

    @Override
    public MetadataBuffer getMetadataBuffer() {
        return mBuffer;
    }

    @Override
    public DriveFile getDriveFile() {
        return mFile;
    }

    @Override
    public DriveFolder getDriveFolder() {
        return mFolder;
    }

    @Override
    public Metadata getMetadata() {
        return mMetadata;
    }
}
