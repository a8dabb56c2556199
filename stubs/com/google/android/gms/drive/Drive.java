// Stand-in for Play services' com.google.android.gms.drive.Drive: a small working Drive kept in a local
// folder. Root: new File(context.getFilesDir(), "drive"), context being the one given to
// GoogleApiClient.Builder. A folder is a directory and a file is a file named by its title (so one title is one
// item per folder: a later file with the same title replaces the earlier one). Names that start with "." belong
// to the stand-in and are never listed. Sign-in is the plain GoogleApiClient stand-in.
package com.google.android.gms.drive;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.Scope;

public class Drive {
    public static final Api<Void> API = new Api<Void>();
    public static final Scope SCOPE_FILE = new Scope("https://www.googleapis.com/auth/drive.file");
    public static final DriveApi DriveApi = new DriveApi();
}
