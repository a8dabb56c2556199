package com.velleren.cameratrigger.sensor;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.util.Log;

/**
 * Listens to the accelerometer and hands each event to the OnNewSensorListener.
 */
public class AppSensorManager implements SensorEventListener {

	private final static String TAG = "AppSensorManager";

	public interface OnNewSensorListener {
		void onNewSensorEvent(SensorEvent sensorEvent);
	}

	private SensorManager mSensorManager;
	private OnNewSensorListener mListener = null;

	public AppSensorManager(Context context) {
		mSensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
	}

	public void StartSensorManager(OnNewSensorListener listener) {
		mListener = listener;
		Sensor accelerometer = mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
		// Android answers false (and logs) when the device has no accelerometer
		if (!mSensorManager.registerListener(this, accelerometer, SensorManager.SENSOR_DELAY_NORMAL))
			Log.i(TAG, "Accelerometer not available");
	}

	/**
	 * Stops listening; StartSensorManager may start it again.
	 */
	public void Close() {
		mSensorManager.unregisterListener(this);
	}

	@Override
	public void onSensorChanged(SensorEvent event) {
		if (mListener != null)
			mListener.onNewSensorEvent(event);
	}

	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {
	}
}
