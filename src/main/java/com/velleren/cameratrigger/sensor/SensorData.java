package com.velleren.cameratrigger.sensor;

import android.hardware.SensorEvent;
import android.hardware.SensorManager;

import com.velleren.cameratrigger.appx.Shared;

/**
 * The last accelerometer sample in g: dX, dY, dZ per axis and g their total. Triggered is set while
 * g reaches Shared.SensorTriggerThreshold; gEvent keeps the g of the last such sample.
 */
public class SensorData {

	public double dX;
	public double dY;
	public double dZ;
	public double g;

	public boolean Triggered = false;
	public double gEvent = 0;

	/**
	 * A device at rest gives g about 1.0 (values 0, 0, 9.81 m/s2).
	 */
	public void NewEvent(SensorEvent sensorEvent) {
		dX = sensorEvent.values[0] / SensorManager.GRAVITY_EARTH;
		dY = sensorEvent.values[1] / SensorManager.GRAVITY_EARTH;
		dZ = sensorEvent.values[2] / SensorManager.GRAVITY_EARTH;
		g = Math.sqrt(dX * dX + dY * dY + dZ * dZ);

		Triggered = g >= Shared.SensorTriggerThreshold;
		if (Triggered)
			gEvent = g;
	}
}
