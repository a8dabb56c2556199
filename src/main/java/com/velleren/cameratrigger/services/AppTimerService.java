package com.velleren.cameratrigger.services;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.velleren.cameratrigger.appx.Shared;

/**
 * The app's main timer: a tick on the main looper every TIMER_INTERVAL ms. Each tick raises
 * TimerElapsed, every CHECK_STATUS_TICKS ticks CheckDiskBatteryStatusTimer. Events go to
 * Shared.gTimerEvent as it is when they fire.
 */
public class AppTimerService {

	private final static String TAG = "AppTimerService";

	public final static long TIMER_INTERVAL = 1000;
	// one disk and battery check a minute
	private final static int CHECK_STATUS_TICKS = 60;

	public interface MainTimerEvent {
		void TimerStarted(long interval);
		void TimerStopped(long runTime);
		void TimerElapsed();
		void RecordSessionStarted(long timeStamp);
		void RecordSessionEnded(long timeStamp);
		void DataUploadTime(long ellapsedTime);
		void DataUploadTimeOff(long ellapsedTime);
		void RecordSessionId(int id, int uploadRemaining, int uploadRemaining_off);
		void RecordSessionCancel(String reason);
		void CheckDiskBatteryStatusTimer();
	}

	private final Handler mHandler = new Handler(Looper.getMainLooper());
	private boolean mRunning = false;
	private long mStartTime = 0;
	private long mTicks = 0;

	private final Runnable mTick = new Runnable() {
		@Override
		public void run() {
			if (!mRunning)
				return;
			mTicks++;
			try {
				if (Shared.gTimerEvent != null) {
					Shared.gTimerEvent.TimerElapsed();
					if (mTicks % CHECK_STATUS_TICKS == 0)
						Shared.gTimerEvent.CheckDiskBatteryStatusTimer();
				}
			} catch (Exception ex) {
				ex.printStackTrace();
			}
			mHandler.postDelayed(this, TIMER_INTERVAL);
		}
	};

	public AppTimerService() {
	}

	/**
	 * Starts ticking; TimerStarted gets the interval in ms. A running timer is left as it is.
	 */
	public void StartTimer() {
		if (mRunning)
			return;
		mRunning = true;
		mTicks = 0;
		mStartTime = System.currentTimeMillis();
		mHandler.postDelayed(mTick, TIMER_INTERVAL);
		if (Shared.gTimerEvent != null)
			Shared.gTimerEvent.TimerStarted(TIMER_INTERVAL);
	}

	/**
	 * Stops ticking; TimerStopped gets the time it ran, in ms.
	 */
	public void Stop() {
		if (!mRunning)
			return;
		mRunning = false;
		mHandler.removeCallbacks(mTick);
		if (Shared.gTimerEvent != null)
			Shared.gTimerEvent.TimerStopped(System.currentTimeMillis() - mStartTime);
	}

	/**
	 * Ends the record session: RecordSessionEnded gets the time of the stop. The timer keeps
	 * ticking for the status bar.
	 */
	public void StopRecordSession() {
		Log.i(TAG, "StopRecordSession");
		if (Shared.gTimerEvent != null)
			Shared.gTimerEvent.RecordSessionEnded(System.currentTimeMillis());
	}
}
