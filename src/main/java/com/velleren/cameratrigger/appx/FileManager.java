/*
 * Measures external storage into Shared.gAppStatus.StorageStatus and frees room for a new
 * recording by deleting the oldest session folder under the records folder.
 * CheckAndDeleteOlderFilesForNewRecordSession repeatedly deletes one session and re-measures until
 * the free megabytes reach AppConstants.LowStorageVideoRecording, or cancels the session through
 * Shared.gTimerEvent when nothing more can be deleted. Deletion works either on a document tree
 * from AppShared.PrefUserFolder or on a plain file path built from AppShared.RootFolder.
 */
package com.velleren.cameratrigger.appx;

import android.net.Uri;
import android.os.Environment;
import android.os.StatFs;
import androidx.documentfile.provider.DocumentFile;
import android.util.Log;

import com.velleren.cameratrigger.AppShared;
import com.velleren.cameratrigger.UtilGeneralHelper;

import java.io.File;
import java.util.Arrays;
import java.util.Comparator;

public class FileManager {
    /**
     * Returns {total MB, available MB, available percent}; any entry not filled before an
     * exception stays 0.
     */
    private static long[] GetExternalStorageStatus() {

        long[] stats = new long[3];

        try
        {
            long megAvailable, megTotal;

            StatFs stat = new StatFs(Environment.getExternalStorageDirectory().getAbsolutePath());
            // restat reloads the figures so each call reflects the current free space.
            stat.restat(Environment.getExternalStorageDirectory().getAbsolutePath());
            // Casting before multiplying prevents int overflow: 4096-byte blocks × 2,000,000
            // blocks = 8,192,000,000 bytes, well beyond int range, which divides to 7812 MB.
            megTotal = (((long) stat.getBlockSize() * (long) stat.getBlockCount()) / (1024 * 1024));
            megAvailable = (((long) stat.getBlockSize() * (long) stat.getAvailableBlocks()) / (1024 * 1024));

            stats[0] = megTotal;
            stats[1] = megAvailable;
            // Under 10 MB free, the percent is forced to 0. Otherwise it is integer percent, e.g.
            // 5000 of 20000 MB gives 25.
            if (stats[1] < 10) {
                stats[2] = 0;
            } else {
                stats[2] = 100*megAvailable/megTotal;
            }

        }
        catch(Exception ex)
        {
            ex.printStackTrace();
        }

        return stats;
    }


    public static void LoadStorageStatusData() {

        try {
            // [total mb, available mb, available percent]
            long[] stats = GetExternalStorageStatus();
            // Other code reads these shared fields, so this must run before a space check and
            // again after each deletion for the check to see new values.
            Shared.gAppStatus.StorageStatus.TotalSpace = stats[0];
            Shared.gAppStatus.StorageStatus.Available = stats[1];
            Shared.gAppStatus.StorageStatus.Percent = stats[2];

        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Returns true when enough space was already free or has been freed, and false after a cancel
     * or an exception.
     */
    public static boolean CheckAndDeleteOlderFilesForNewRecordSession() {
        boolean res = false;

        try {

            //check available disk space in megabytes
            if (Shared.gAppStatus.StorageStatus.Available < AppConstants.LowStorageVideoRecording) {
                if (Shared.DEBUG) {
                    Log.i("DBG", String.format("Low Storage: %s mb available, record session canceled.",
                                    Shared.gAppStatus.StorageStatus.Available));
                }

                // Each pass deletes one session and then re-measures. Without the reload,
                // Available would never change and the loop could only end through a failed
                // deletion.
                while ( Shared.gAppStatus.StorageStatus.Available < AppConstants.LowStorageVideoRecording ) {
                    if (!DeleteOldestRecordSession()) {
                        // No session could be deleted, so the pending record session is cancelled
                        // with the low-storage reason.
                        Shared.gTimerEvent.RecordSessionCancel(AppConstants.REASON_LOW_STORAGE);
                        return res;
                    }
                    LoadStorageStatusData();
                }

            }
            res = true;

        } catch (Exception ex) {

            ex.printStackTrace();
        }
        return res;
    }

    /**
     * Deletes the files and folder of the oldest session, by last-modified time, under the
     * user-picked document tree or the plain records path. An empty records folder returns false,
     * as nothing is left to delete.
     */
    public static boolean DeleteOldestRecordSession() {

        boolean res = false;

        try {
            // Only the plain-file branch uses this path.
            String folder = GetRecordFolderPath() + "/";
            if (UtilGeneralHelper.isUserFolderMode() && UtilGeneralHelper.isUserFolderAvailable(AppShared.PrefUserFolder)) {
                Uri uri = null;
                DocumentFile pickedDir = null;
                DocumentFile recordsDir = null;
                Boolean isCreated = false;
                if (isCreated == false) {
                    // Runs before the tree is parsed and listed.
                    UtilGeneralHelper.CheckAndCreateUserFolders(AppShared.PrefUserFolder);
                    uri = Uri.parse(AppShared.PrefUserFolder);
                    pickedDir = DocumentFile.fromTreeUri(AppShared.gContext, uri);
                }
                Boolean isFound = false;
                if (!isFound) {
                    pickedDir = DocumentFile.fromTreeUri(AppShared.gContext, uri);
                    DocumentFile[] dirs = pickedDir.listFiles();

                    // The first direct child folder named "records", in any letter case, is used.
                    // If none is found, recordsDir stays null; the listFiles call below then
                    // throws, and the catch returns false.
                    for (DocumentFile dir : dirs) {
                        if (dir.isDirectory() && dir.getName().equalsIgnoreCase("records")) {
                            isFound = true;
                            recordsDir = dir;
                            break;
                        }
                    }

                }

                DocumentFile[] RecordFolders = recordsDir.listFiles();
                if (RecordFolders.length < 1)
                    return false;

                // Ascending last-modified order, so index 0 is the oldest session folder.
                Arrays.sort( RecordFolders, new Comparator<DocumentFile>() {
                    @Override
                    public int compare(DocumentFile lhs, DocumentFile rhs) {
                        return Long.valueOf(lhs.lastModified()).compareTo(rhs.lastModified());
                    }
                }  );
                int foldersIndex = 0;
                DocumentFile OldestRecordFolder = RecordFolders[foldersIndex];

                //get files and delete them

                DocumentFile files[] = OldestRecordFolder.listFiles();

                if ( files.length < 1 ) {
                    // only the first empty folder is removed, later empty ones are skipped; if all
                    // are empty the last one is taken
                    if (OldestRecordFolder.isDirectory()) {
                        OldestRecordFolder.delete();
                    }
                    // For example, with folders [A empty, B empty, C holding 3 files], A is
                    // deleted, the loop stops at C, and C's three files and then C are deleted.
                    while ( files.length < 1 && foldersIndex < RecordFolders.length - 1 ) {
                        foldersIndex++;
                        OldestRecordFolder = RecordFolders[foldersIndex];
                        files = OldestRecordFolder.listFiles();
                    }
                }

                Arrays.sort( files, new Comparator<DocumentFile>() {
                    @Override
                    public int compare(DocumentFile lhs, DocumentFile rhs) {
                        return Long.valueOf(lhs.lastModified()).compareTo(rhs.lastModified());
                    }
                } );


                // Return values of delete are ignored; res becomes true even if some deletions
                // fail.
                for (DocumentFile file: files ) {
                    file.delete();
                }
                OldestRecordFolder.delete();
                res = true;

            } else {


                File SD = new File(folder);


                // listFiles returns null when the folder does not exist; the resulting
                // NullPointerException is caught, and the method returns false.
                File[] RecordFolders = SD.listFiles();
                if (RecordFolders.length < 1)
                    return false;

                Arrays.sort(RecordFolders, new Comparator<File>() {
                    @Override
                    public int compare(File lhs, File rhs) {
                        return Long.valueOf(lhs.lastModified()).compareTo(rhs.lastModified());
                    }
                });

                int foldersIndex = 0;
                File OldestRecordFolder = RecordFolders[foldersIndex];

                //get files and delete them

                File files[] = OldestRecordFolder.listFiles();
                if (files.length < 1) {
                    // only the first empty folder is removed, later empty ones are skipped; if all
                    // are empty the last one is taken
                    if (OldestRecordFolder.isDirectory()) {
                        OldestRecordFolder.delete();
                    }
                    while (files.length < 1 && foldersIndex < RecordFolders.length - 1) {
                        foldersIndex++;
                        OldestRecordFolder = RecordFolders[foldersIndex];
                        files = OldestRecordFolder.listFiles();
                    }
                }

                Arrays.sort(files, new Comparator<File>() {
                    @Override
                    public int compare(File lhs, File rhs) {
                        return Long.valueOf(lhs.lastModified()).compareTo(rhs.lastModified());
                    }
                });


                for (File file : files) {
                    file.delete();
                }
                // java.io.File.delete only removes an empty directory, which is why the files are
                // deleted first; a session folder that still holds subfolders is left in place.
                OldestRecordFolder.delete();
                res = true;

            } // end if


        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return res;

    }

    /**
     * No separator is added, so RootFolder must already end with one; for example "/x/" gives
     * "/x/records". The result is "" if building the path throws.
     */
    public static String GetRecordFolderPath() {

        String path = "";

        try {
            path = AppShared.RootFolder + "records";
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        return path;
}

}
