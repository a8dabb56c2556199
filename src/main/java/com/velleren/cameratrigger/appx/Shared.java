/*
 * Holds process-wide static state shared by the app. This covers the flags, the Android activity
 * and context, the current Status, and the status listener. It also holds the service instances
 * and event handlers that MainServices creates and replaces. Apart from the flags and gSensorData,
 * which is created when the class loads, every field starts null.
 */
package com.velleren.cameratrigger.appx;

import android.app.Activity;
import android.content.Context;

import com.velleren.cameratrigger.appx.interfaces.IStatusEvents;
import com.velleren.cameratrigger.sensor.AppSensorManager;
import com.velleren.cameratrigger.sensor.SensorData;
import com.velleren.cameratrigger.services.AppTimerService;
import com.velleren.cameratrigger.services.BatteryStatusService;
import com.velleren.cameratrigger.services.NetworkStatusService;
import com.velleren.cameratrigger.services.StorageStatusService;

public class Shared {

	/* General variable */
	public static boolean DEBUG = true;
	public static boolean EMULATOR_MODE = false;
	public static Activity gActivity = null;
	public static Context gContext = null;

	public static boolean USE_EMULATOR_PARSING = false;

	public static boolean CMD_MODE = false;

	/**
	 * Public and mutable, so any code can change it at run time.
	 */
	public static int SensorTriggerThreshold = 2;

	/**
	 * Stays null until assigned; MainServices callbacks and Status's checks dereference it without
	 * a null check.
	 */
	public static Status gAppStatus;
	
	public static IStatusEvents gStatusEvents;
	
	public static AppTimerService.MainTimerEvent gTimerEvent;
	public static AppTimerService gTimerService;
	public static AppSensorManager gSensorManager;
	public static BatteryStatusService gBatteryStatusService;
	public static StorageStatusService gStorageStatusService;
	public static NetworkStatusService gNetworkStatusService;

	public static MainServices gMainServices;

	public static BatteryStatusService.BatteryStatusEvent gBatteryStatusEvent;
	public static StorageStatusService.StorageStatusEvent gStorageStatusEvent;
	public static NetworkStatusService.NetworkStatusEvent gNetworkStatusEvent;

	public static SensorData gSensorData = new SensorData();

}
