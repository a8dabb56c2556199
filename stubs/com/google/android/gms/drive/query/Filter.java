// Stand-in for Play services' com.google.android.gms.drive.query.Filter: one test an item must pass.
package com.google.android.gms.drive.query;

import com.google.android.gms.drive.Metadata;

public class Filter {
    private final String mTitle;

    Filter(String title) {
        mTitle = title;
    }

    // Used by the stand-in DriveFolder.
    public boolean matches(Metadata metadata) {
        return mTitle.equals(metadata.getTitle());
    }
}
