package com.velleren.cameratrigger.appx.DataObject;

/**
 * Written by NetworkStatusService on each connectivity change.
 */
public class NetworkStatusData {
	public boolean Connected;
	// NetworkInfo type name, e.g. "WIFI"; "" while not connected
	public String TypeName = "";
}
