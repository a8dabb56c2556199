package com.velleren.cameratrigger.appx.DataObject;

/**
 * Storage figures, filled by FileManager.LoadStorageStatusData: sizes in MB, Percent is the free
 * part. Low is set by the StorageStatusService events.
 */
public class StorageStatusData {
	public long TotalSpace;
	public long Available;
	public long Percent;
	public boolean Low;
}
