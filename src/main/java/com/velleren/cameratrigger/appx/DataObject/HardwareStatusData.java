/*
 * Three public on/off flags, EngineOn, ObdOn and GpsOn, with no logic.
 */
package com.velleren.cameratrigger.appx.DataObject;

public class HardwareStatusData {
	public boolean EngineOn;
	public boolean ObdOn;
	public boolean GpsOn;
}
