package com.velleren.cameratrigger.services;

import android.os.Handler;
import android.os.Looper;
import android.os.StatFs;

import com.velleren.cameratrigger.AppShared;
import com.velleren.cameratrigger.appx.AppConstants;
import com.velleren.cameratrigger.appx.Shared;

import java.io.File;

/**
 * Watches the free space of the volume that holds AppShared.RootFolder (StatFs), at Start and then
 * every CHECK_INTERVAL ms. Free space at or below AppConstants.LowStorageVideoRecording MB is low.
 * Shared.gStorageStatusEvent hears StorageLow or StorageOk at the first check and at each change.
 */
public class StorageStatusService {

	public interface StorageStatusEvent {
		void StorageLow();
		void StorageOk();
	}

	public final static long CHECK_INTERVAL = 60000;

	private final Handler mHandler = new Handler(Looper.getMainLooper());
	// null until the first check
	private Boolean mLow = null;

	private final Runnable mCheck = new Runnable() {
		@Override
		public void run() {
			CheckStorage();
			mHandler.postDelayed(this, CHECK_INTERVAL);
		}
	};

	public StorageStatusService() {
	}

	public void Start() {
		mLow = null;
		mHandler.removeCallbacks(mCheck);
		mCheck.run();
	}

	public void Stop() {
		mHandler.removeCallbacks(mCheck);
	}

	private void CheckStorage() {
		try {
			// RootFolder may not be made yet: its nearest existing folder is on the same volume
			File folder = new File(AppShared.RootFolder);
			while (!folder.exists() && folder.getParentFile() != null)
				folder = folder.getParentFile();

			StatFs stat = new StatFs(folder.getAbsolutePath());
			long megAvailable = ((long) stat.getBlockSize() * (long) stat.getAvailableBlocks()) / (1024 * 1024);
			boolean low = megAvailable <= AppConstants.LowStorageVideoRecording;

			if (mLow != null && mLow == low)
				return;
			mLow = low;

			if (Shared.gStorageStatusEvent != null) {
				if (low)
					Shared.gStorageStatusEvent.StorageLow();
				else
					Shared.gStorageStatusEvent.StorageOk();
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}
}
