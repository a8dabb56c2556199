package com.velleren.cameratrigger.appx.DataObject;

/**
 * Battery figures, filled by Status.SetBatteryStatus from the ACTION_BATTERY_CHANGED extras.
 */
public class BatteryStatusData {
	public int Level;
	public int Scale;
	// 0-100
	public float Percent;
	public boolean Charging;
	public int ChargePlug;
	public boolean UsbPlug;
	public boolean AcPlug;
	public boolean WirelessPlug;
}
