package com.velleren.cameratrigger;

import android.content.Context;
import android.util.Log;

import com.dropbox.client2.DropboxAPI;
import com.dropbox.client2.android.AndroidAuthSession;

import java.io.File;
import java.io.FileInputStream;

/**
 * Uploads one file into a Dropbox folder ("/" or "/yyyy-MM-dd/", with the trailing "/") under the
 * file's own name.
 */
public class DropboxUpload2 {

	private DropboxAPI<AndroidAuthSession> mApi;
	private String mPath;
	private File mFile;

	public DropboxUpload2(Context context, DropboxAPI<AndroidAuthSession> api, String dropboxPath, File file) {
		mApi = api;
		mPath = dropboxPath;
		mFile = file;
	}

	/**
	 * Returns the literal "" when Dropbox has stored the file (callers compare with ==), otherwise
	 * the error text.
	 */
	public String Upload() {
		FileInputStream fis = null;
		try {
			fis = new FileInputStream(mFile);
			String path = mPath + mFile.getName();
			mApi.putFile(path, fis, mFile.length(), null, null);
			Log.i("DBG", "Dropbox uploaded: " + path);
			return "";
		} catch (Exception e) {
			e.printStackTrace();
			return e.toString();
		} finally {
			try {
				if (fis != null) fis.close();
			} catch (Exception e) {
			}
		}
	}
}
