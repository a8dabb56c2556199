package com.velleren.cameratrigger.appx.interfaces;

/**
 * Status events that MainServices hands on from its services (Shared.gStatusEvents). The figures
 * themselves are in Shared.gAppStatus when an event arrives.
 */
public interface IStatusEvents {
	void BatteryStatusEvent();
	void StorageStatusEvent();
	void NetworkStatusEvent();
	void SensorEvent();
}
