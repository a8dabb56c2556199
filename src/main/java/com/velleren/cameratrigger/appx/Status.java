/*
 * Groups the hardware, network, recording, storage and battery status records with the checks that
 * decide whether recording may proceed. Both checks read Shared.gAppStatus rather than this
 * object's fields, so they answer for the shared status whichever instance they are called on.
 */
package com.velleren.cameratrigger.appx;

import com.velleren.cameratrigger.appx.DataObject.BatteryStatusData;
import com.velleren.cameratrigger.appx.DataObject.HardwareStatusData;
import com.velleren.cameratrigger.appx.DataObject.NetworkStatusData;
import com.velleren.cameratrigger.appx.DataObject.RecordingStatusData;
import com.velleren.cameratrigger.appx.DataObject.StorageStatusData;

public class Status {
		
//=========================================================
//--- Data
//=========================================================
	
	public HardwareStatusData HardwareStatus = new HardwareStatusData();
	public NetworkStatusData NetworkStatus = new NetworkStatusData();
	public RecordingStatusData RecordingStatus = new RecordingStatusData();
	public StorageStatusData StorageStatus = new StorageStatusData();
	public BatteryStatusData BatteryStatus = new BatteryStatusData();
	
//=========================================================
//--- Functions
//=========================================================
	
	public boolean IsBatteryGoodForRecording() {
		// The comparison is strict: Percent equal to LowBatteryStatus counts as too low unless
		// Charging is true. When charging, any Percent passes.
		return 	(Shared.gAppStatus.BatteryStatus.Percent > AppConstants.LowBatteryStatus) ||
				(Shared.gAppStatus.BatteryStatus.Charging == true);
	}
	
	public boolean IsStorageEnoughForRecording() {
		// The comparison is strict: Available exactly equal to LowStorageVideoRecording is not
		// enough.
		return Shared.gAppStatus.StorageStatus.Available > AppConstants.LowStorageVideoRecording;
	}
	
	/**
	 * One flag sets both EngineOn and ObdOn, so this call never leaves them different.
	 */
	public void SetObdEngineStatus(boolean status) {
		HardwareStatus.EngineOn = status;
		HardwareStatus.ObdOn = status;
	}
	
	public void SetGpsStatus(boolean status) {
		HardwareStatus.GpsOn = status;
	}
			
	/**
	 * The Percent value is taken as passed in batteryPercent; it is not derived from the level and
	 * scale.
	 */
	public void SetBatteryStatus(int batteryLevel, int batteryScale, float batteryPercent, boolean isBatteryCharging, int chargePlug, boolean usbPlug, boolean acPlug, boolean wirelessPlug) {
		// Stores every value as given, with no range checks. Charging and Percent are what
		// IsBatteryGoodForRecording later reads.
		BatteryStatus.Level = batteryLevel;
		BatteryStatus.Scale = batteryScale;
		BatteryStatus.Percent = batteryPercent;
		BatteryStatus.Charging = isBatteryCharging;
		BatteryStatus.ChargePlug = chargePlug;
		BatteryStatus.UsbPlug = usbPlug;
		BatteryStatus.AcPlug = acPlug;
		BatteryStatus.WirelessPlug = wirelessPlug;		
	}

}
