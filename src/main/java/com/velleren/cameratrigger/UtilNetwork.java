/*
 * Reports whether the device's active network is connected by asking the ConnectivityManager
 * system service; any exception is printed and answered as false.
 */
package com.velleren.cameratrigger;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class UtilNetwork {

	/**
	 * True when the active network is connected. UtilGeneralHelper.IsOnline calls this one.
	 */
	public static boolean IsOnline(Context context) {
		boolean result = false;

		try {
			ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo netInfo = cm.getActiveNetworkInfo();
			// No active network (null) counts as offline.
			result = (netInfo != null && netInfo.isConnected());
		} catch (Exception e) {
			e.printStackTrace();
		}

		return result;
	}
}
