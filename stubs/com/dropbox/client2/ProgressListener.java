// Stand-in for the Dropbox client2 SDK's com.dropbox.client2.ProgressListener: told how far an upload is.
package com.dropbox.client2;

public abstract class ProgressListener {
    public abstract void onProgress(long bytes, long total);
}
