package com.velleren.cameratrigger;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.google.android.gms.common.api.GoogleApiClient;

/**
 * Starts OnTopService, the floating camera window that runs detection over other apps, and is the
 * screen its notification opens. The extras of the starting intent ("EnableCam", "ShowService",
 * "HideService", "StopService", "NotificationMsg") are handed on to the service.
 */
public class AppOnTop extends Activity {

	// AppMain's Drive client, used by the floating window's uploads
	public static GoogleApiClient googleClientDrive;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// OnTopService works through these (window flags, preferences, camera orientation)
		AppShared.gActivity = this;
		AppShared.gContext = this;
		AppShared.gResources = getResources();

		googleClientDrive = AppMain.googleClientDrive;

		Intent intent = getIntent();
		// The service picks its camera or no-camera view in onCreate, before it sees the intent,
		// so the flag is set here first.
		AppShared.gOnTopCamEnable = intent.getBooleanExtra("EnableCam", AppShared.gOnTopCamEnable);
		int stop = intent.getIntExtra("StopService", 0);

		Intent serviceIntent = new Intent(this, OnTopService.class);
		serviceIntent.putExtra("EnableCam", AppShared.gOnTopCamEnable);
		serviceIntent.putExtra("ShowService", intent.getIntExtra("ShowService", 0));
		serviceIntent.putExtra("HideService", intent.getIntExtra("HideService", 0));
		serviceIntent.putExtra("StopService", stop);
		if (stop == 0) {
			String msg = intent.getStringExtra("NotificationMsg");
			serviceIntent.putExtra("NotificationMsg", msg != null ? msg : getString(R.string.str_service_started));
		}
		startService(serviceIntent);

		if (stop > 0) {
			finish();
		}
	}

	public static boolean IsPlayServiceLoggedIn() {
		// AppMain builds and connects the client when Drive is signed in; take its current one
		googleClientDrive = AppMain.googleClientDrive;
		return googleClientDrive != null && googleClientDrive.isConnected();
	}

	/**
	 * Top of the floating window in pixels: below the status bar and an action bar (80 dp).
	 */
	public static int GetCameraViewTopLocation() {
		return UtilGeneralHelper.GetDisplayPixel(AppShared.gContext, 80);
	}
}
