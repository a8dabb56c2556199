// Stand-in for Play services' com.google.android.gms.drive.MetadataChangeSet: title and mime type of a new item.
package com.google.android.gms.drive;

public class MetadataChangeSet {
    final String mTitle;
    final String mMimeType;

    private MetadataChangeSet(String title, String mimeType) {
        mTitle = title;
        mMimeType = mimeType;
    }

    public static class Builder {
        private String mTitle;
        private String mMimeType;

        public Builder setTitle(String title) {
            mTitle = title;
            return this;
        }

        public Builder setMimeType(String mimeType) {
            mMimeType = mimeType;
            return this;
        }

        public MetadataChangeSet build() {
            return new MetadataChangeSet(mTitle, mMimeType);
        }
    }
}
