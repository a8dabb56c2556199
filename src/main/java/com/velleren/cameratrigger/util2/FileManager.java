/*
 * Tracks free space on external storage and frees space by deleting the oldest recording day
 * folders. GetExternalStorageStatus measures total and available megabytes, and
 * LoadStorageStatusData copies them into the shared Shared.gAppStatus.StorageStatus.
 * CheckAndDeleteOlderFilesForNewRecordSession reads that shared status before a session starts. It
 * calls DeleteOldestRecordSession and reloads the status after each call until enough space is
 * free. Deletion works either on a user-picked document tree or on the records folder under
 * AppShared.RootFolder. Errors are printed and turned into false or zero results instead of being
 * thrown.
 */
package com.velleren.cameratrigger.util2;

import android.net.Uri;
import android.os.Environment;
import android.os.StatFs;
import android.util.Log;

import androidx.documentfile.provider.DocumentFile;

import com.velleren.cameratrigger.appx.AppConstants;
import com.velleren.cameratrigger.AppShared;
import com.velleren.cameratrigger.appx.Shared;
import com.velleren.cameratrigger.UtilGeneralHelper;

import java.io.File;
import java.util.Arrays;
import java.util.Comparator;

public class FileManager {
    /**
     * Returns {total MB, available MB, percent available}; on an exception, any slot not yet
     * written stays 0.
     */
    private static long[] GetExternalStorageStatus() {
        long[] data = new long[3];
        try {
            StatFs stat = new StatFs(Environment.getExternalStorageDirectory().getAbsolutePath());
            stat.restat(Environment.getExternalStorageDirectory().getAbsolutePath());

            // Casting to long before multiplying keeps large volumes from overflowing int, and
            // dividing by 1048576 converts bytes to MB.
            long sdAvailSize = (long) stat.getBlockSize() * (long) stat.getAvailableBlocks() / 1048576;
            long sdTotalSize = (long) stat.getBlockSize() * (long) stat.getBlockCount() / 1048576;
            long percentAvailable = 0;

            // Percent is only computed when at least 10 MB are free; otherwise it stays 0.
            // Example: 500 of 2000 MB gives 25.
            if (sdAvailSize >= 10) {
                percentAvailable = (sdAvailSize * 100) / sdTotalSize;
            }

            data[0] = sdTotalSize;
            data[1] = sdAvailSize;
            data[2] = percentAvailable;

        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return data;
    }

    public static void LoadStorageStatusData() {
        try {
            long[] result = GetExternalStorageStatus();
            Shared.gAppStatus.StorageStatus.TotalSpace = result[0];
            Shared.gAppStatus.StorageStatus.Available = result[1];
            Shared.gAppStatus.StorageStatus.Percent = result[2];
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Returns true when enough space is available, either already or after deletions. It returns
     * false when deletion runs out of folders or an exception occurs.
     */
    public static boolean CheckAndDeleteOlderFilesForNewRecordSession() {
        boolean result = false;
        try {
            if (Shared.gAppStatus.StorageStatus.Available < AppConstants.LowStorageVideoRecording) {
                if (Shared.DEBUG)
                    Log.i("DBG",
                            String.format("Low Storage: %s mb available, record session canceled.",
                                    Shared.gAppStatus.StorageStatus.Available));

                // Each pass deletes one oldest folder and then reloads the shared status; without
                // the reload Available would never change and the loop would not end.
                while (Shared.gAppStatus.StorageStatus.Available < AppConstants.LowStorageVideoRecording) {
                    if (!DeleteOldestRecordSession()) {
                        // Before returning false, the pending record session is cancelled through
                        // the timer event with the reason "low storage".
                        Shared.gTimerEvent.RecordSessionCancel("low storage");
                        return false;
                    }
                    LoadStorageStatusData();
                }
            }
            result = true;
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return result;
    }

    /**
     * Deletes the files of the oldest non-empty day folder under the records root, then the folder
     * itself. Returns false when there are no day folders or on an exception.
     */
    public static boolean DeleteOldestRecordSession() {
        boolean result = false;
        try {
            String storagePath = GetRecordFolderPath() + "/";

            File[] dirAll = null;
            File[] recordFiles = null;
            // The document-tree branch is taken only when user folder mode is on and the stored
            // tree URI is reported available; otherwise plain File paths are used.
            if (UtilGeneralHelper.isUserFolderMode() && UtilGeneralHelper.isUserFolderAvailable(AppShared.PrefUserFolder)) {
                // check user folders
                DocumentFile df = null;

                UtilGeneralHelper.CheckAndCreateUserFolders(AppShared.PrefUserFolder);

                Uri uriUserHome = Uri.parse(AppShared.PrefUserFolder);
                DocumentFile dfUserHome = DocumentFile.fromTreeUri(AppShared.gContext, uriUserHome);

                DocumentFile dfUserRecord = DocumentFile.fromTreeUri(AppShared.gContext, uriUserHome);
                for (DocumentFile d : dfUserHome.listFiles()) {
                    // The records folder is matched by name, ignoring case. If none is found, df
                    // stays null, the following listFiles call throws, and the catch turns that
                    // into false.
                    if (d.isDirectory() && d.getName().equalsIgnoreCase("records")) {
                        df = d;
                        break;
                    }
                }
                dfUserRecord = df;
                DocumentFile[] dfUserRecordFolders = dfUserRecord.listFiles();

                if (dfUserRecordFolders.length < 1) {
                    result = false;
                } else {
                    // order the record day folders
                    Arrays.sort(dfUserRecordFolders, new Comparator<DocumentFile>() {
                        @Override
                        public int compare(DocumentFile o1, DocumentFile o2) {
                            // Ascending lastModified puts the oldest day folder at index 0.
                            return Long.valueOf(o1.lastModified()).compareTo(o2.lastModified());
                        }
                    });

                    // looking for the minimum folder
                    DocumentFile minFolder = dfUserRecordFolders[0];
                    DocumentFile[] children = minFolder.listFiles();

                    // An empty oldest folder is deleted and the search moves to the next non-empty
                    // one. If every folder is empty, the search stops at the last one, which is
                    // deleted below.
                    if (children.length < 1) {
                        if (minFolder.isDirectory()) {
                            minFolder.delete();
                        }
                        int i = 0;
                        // Example: with folders A, B and C, oldest first, and A and B empty, A is
                        // deleted and the loop skips B. C's files and then C are removed, while B
                        // remains.
                        while (children.length < 1 && i < dfUserRecordFolders.length - 1) {
                            i++;
                            minFolder = dfUserRecordFolders[i];
                            children = minFolder.listFiles();
                        }
                    }

                    // Sorting the children only sets the order of the deletions; every child is
                    // deleted either way.
                    Arrays.sort(children, new Comparator<DocumentFile>() {
                        public int compare(DocumentFile o1, DocumentFile o2) {
                            return Long.valueOf(o1.lastModified()).compareTo(o2.lastModified());
                        }
                    });


                    // remove all the files from this minimum folder
                    for (DocumentFile f : children) {
                        f.delete();
                    }

                    // now remove the folder
                    minFolder.delete();
                    // true reports that the deletions were issued; the booleans returned by
                    // delete() are not consulted.
                    result = true;
                }
            } else {
                // File.listFiles returns null when the path is missing or not a directory, so a
                // missing records folder ends in the catch and false.
                File df = new File(storagePath);
                dirAll = df.listFiles();

                // An empty records root has nothing left to delete.
                if (dirAll.length < 1) {
                    result = false;
                } else {
                    // order the record day folders
                    Arrays.sort(dirAll, new Comparator<File>() {
                        public int compare(File o1, File o2) {
                            return Long.valueOf(o1.lastModified()).compareTo(o2.lastModified());
                        }
                    });

                    // looking for the minimum folder
                    File minFolder = dirAll[0];
                    recordFiles = minFolder.listFiles();

                    if (recordFiles.length < 1) {
                        if (minFolder.isDirectory()) {
                            minFolder.delete();
                        }
                        int i = 0;
                        // This is the same skip-empty walk as in the document-tree branch, over
                        // plain directories.
                        while (recordFiles.length < 1 && i < dirAll.length - 1) {
                            i++;
                            minFolder = dirAll[i];
                            recordFiles = minFolder.listFiles();
                        }
                    }

                    Arrays.sort(recordFiles, new Comparator<File>() {
                        public int compare(File o1, File o2) {
                            return Long.valueOf(o1.lastModified()).compareTo(o2.lastModified());
                        }
                    });

                    // remove all the files from this minimum folder
                    for (File f : recordFiles) {
                        f.delete();
                    }

                    // now remove the folder
                    minFolder.delete();
                    result = true;
                }
            }

        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return result;
    }

    /**
     * Appends "records" to RootFolder without adding a separator, so the separator before it comes
     * from RootFolder itself; callers add the trailing "/".
     */
    public static String GetRecordFolderPath() {
        String result = "";
        try {
            result = AppShared.RootFolder + "records";
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return result;
    }
}
