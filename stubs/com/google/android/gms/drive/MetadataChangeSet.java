// Stand-in for Play services' com.google.android.gms.drive.MetadataChangeSet: the title of a new item (the
// mime type is not kept).
package com.google.android.gms.drive;

public class MetadataChangeSet {
    final String mTitle;

    private MetadataChangeSet(String title) {
        mTitle = title;
    }

    public static class Builder {
        private String mTitle;

        public Builder setTitle(String title) {
            mTitle = title;
            return this;
        }

        public Builder setMimeType(String mimeType) {
            return this;
        }

        public MetadataChangeSet build() {
            return new MetadataChangeSet(mTitle);
        }
    }
}
