/*
 * Keeps the shared battery figures current. Start registers a receiver on the application context,
 * and every broadcast it gets, like every GetBatteryLevel call, goes through SetBatteryStatus.
 * That method turns the intent extras into a percent, a charging flag and plug flags, stores them
 * in Shared.gAppStatus and only then notifies the listener. Stop undoes Start, and mContext tells
 * whether there is anything to unregister.
 */
package com.velleren.cameratrigger.services;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;
import android.util.Log;

import com.velleren.cameratrigger.appx.Shared;

/**
 * Follows the sticky ACTION_BATTERY_CHANGED broadcast: each one is put into
 * Shared.gAppStatus.BatteryStatus and reported through Shared.gBatteryStatusEvent.
 */
public class BatteryStatusService {

	private final static String TAG = "BatteryStatusService";

	public interface BatteryStatusEvent {
		void BatteryStatusChanged();
	}

	/**
	 * Set by Start and cleared by Stop, so a Stop without a prior Start skips unregistering.
	 */
	private Context mContext = null;

	private final BroadcastReceiver mBatteryReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			SetBatteryStatus(intent);
		}
	};

	public BatteryStatusService() {
	}

	/**
	 * Registers for the battery broadcast on Shared.gContext's application; the sticky intent
	 * brings the current figures at once.
	 */
	public void Start() {
		try {
			// The application context lives as long as the app, so the registration is not tied to
			// any activity.
			mContext = Shared.gContext.getApplicationContext();
			mContext.registerReceiver(mBatteryReceiver, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	public void Stop() {
		try {
			if (mContext != null) {
				mContext.unregisterReceiver(mBatteryReceiver);
				mContext = null;
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Reads the sticky battery intent now, stores and reports it. Returns the percent, -1 when
	 * there is none.
	 */
	public float GetBatteryLevel() {
		try {
			// A null receiver registers nothing: the call only returns the current sticky intent,
			// or null if none has been sent.
			Intent intent = Shared.gContext.getApplicationContext().registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
			if (intent != null) {
				SetBatteryStatus(intent);
				// Read back from the shared status after SetBatteryStatus stored it; if that step
				// threw, the percent stored earlier is returned.
				return Shared.gAppStatus.BatteryStatus.Percent;
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return -1;
	}

	private void SetBatteryStatus(Intent intent) {
		try {
			// Any missing extra reads as -1.
			int level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
			int scale = intent.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
			int status = intent.getIntExtra(BatteryManager.EXTRA_STATUS, -1);
			int chargePlug = intent.getIntExtra(BatteryManager.EXTRA_PLUGGED, -1);

			// level 45 of scale 50 gives 90 %
			float percent = (scale > 0) ? (level * 100f / scale) : 0;
			// Full counts as charging, so a full battery still on the charger reads as charging.
			boolean isCharging = status == BatteryManager.BATTERY_STATUS_CHARGING ||
					status == BatteryManager.BATTERY_STATUS_FULL;

			// Each plug flag compares EXTRA_PLUGGED to one constant, so at most one is true, and 0
			// or -1 leave all three false.
			Shared.gAppStatus.SetBatteryStatus(level, scale, percent, isCharging, chargePlug,
					chargePlug == BatteryManager.BATTERY_PLUGGED_USB,
					chargePlug == BatteryManager.BATTERY_PLUGGED_AC,
					chargePlug == BatteryManager.BATTERY_PLUGGED_WIRELESS);

			if (Shared.DEBUG)
				Log.i(TAG, String.format("Battery: %d/%d, charging %s", level, scale, isCharging));

			// The listener runs only after the figures are stored, so it can read them from
			// Shared.gAppStatus.
			if (Shared.gBatteryStatusEvent != null)
				Shared.gBatteryStatusEvent.BatteryStatusChanged();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}
}
