/*
 * Starts and stops the app's background services and connects their callbacks to the static fields
 * of Shared. Start runs the main timer, then the sensor manager, then the battery, storage and
 * network status services. Each service stops and replaces any instance already held in Shared.
 * Their callbacks update Shared.gAppStatus and cancel the record session through
 * Shared.gTimerService when battery or storage falls below what recording needs. They also forward
 * each change to Shared.gStatusEvents when it is set. Every step catches and prints its own
 * exceptions, so a failing step does not stop the steps after it.
 */
package com.velleren.cameratrigger.appx;

import android.app.Activity;
import android.hardware.SensorEvent;
import android.util.Log;

import com.velleren.cameratrigger.sensor.AppSensorManager;
import com.velleren.cameratrigger.services.AppTimerService;
import com.velleren.cameratrigger.services.BatteryStatusService;
import com.velleren.cameratrigger.services.NetworkStatusService;
import com.velleren.cameratrigger.services.StorageStatusService;

public class MainServices {
	
	private final static String TAG = "MainServices";
	
	/**
	 * Set only through the two-argument constructor; Start reads it but starts nothing for it.
	 */
	private boolean mStartObdService = false;
	
	/**
	 * Its UI thread runs the callbacks' UI work. When it is null (no-argument constructor), that
	 * work is skipped, but the Shared updates and most gStatusEvents calls still happen.
	 */
	private Activity mActivityForEvents = null; 

	//=========================================================
	//--- Constructor
	//=========================================================
	
	public MainServices() {
	}
	
	/**
	 * Keeps the activity for UI-thread callbacks, with the OBD flag off.
	 */
	public MainServices(Activity parentActivity) {
		mActivityForEvents = parentActivity;
		mStartObdService = false;
	}
	
	public MainServices(Activity parentActivity, boolean startObdService) {
		mActivityForEvents = parentActivity;
		mStartObdService = startObdService;
	}
	
	//=========================================================
	//--- Methods
	//=========================================================
	
	public void Start() {
		// The timer comes first, so Shared.gTimerService is already set when the battery and
		// storage handlers are installed. Those handlers call it without a null check.
		try {
			startMainTimer();
			
			startSensorManager();
			
			prepareBatteryStatusService();

			prepareStorageStatusService();
			
			prepareNetworkStatusService();
			
			if (mStartObdService) {
				// no OBD service is started here
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}
	
	/**
	 * Stops each service through its Shared field. Only gTimerService is cleared; the others stay
	 * set, and a later Start stops them again before replacing them. The sensor manager is kept
	 * and reused.
	 */
	public void Stop() {
		try {
			stopMainTimer();
			
			stopSensorManager();
			
			if (Shared.gSensorManager!=null) {
				Shared.gSensorManager.Close();
			}
			if (Shared.gBatteryStatusService!=null)
				Shared.gBatteryStatusService.Stop();
			if (Shared.gStorageStatusService!=null)
				Shared.gStorageStatusService.Stop();
			if (Shared.gNetworkStatusService!=null)
				Shared.gNetworkStatusService.Stop();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}
	
	/**
	 * Any running timer is stopped and cleared first. Then gTimerEvent gets a new handler, and a
	 * fresh AppTimerService is created and started.
	 */
	private void startMainTimer() {
		try {
			if (Shared.gTimerService!=null) {
				Shared.gTimerService.Stop();
				Shared.gTimerService=null;
			}
			
			// Only TimerElapsed and CheckDiskBatteryStatusTimer do any work; the other callbacks
			// have empty bodies.
			Shared.gTimerEvent = new AppTimerService.MainTimerEvent() {
				@Override
				public void TimerStarted(long interval) {
				}

				@Override
				public void TimerStopped(long runTime) {
				}

				@Override
				public void TimerElapsed() {
					// Each elapsed tick is forwarded to gStatusEvents as a battery status event.
					try {
						if (Shared.gStatusEvents!=null)
							Shared.gStatusEvents.BatteryStatusEvent();
					} catch (Exception ex) {
						ex.printStackTrace();
					}
				}

				@Override
				public void RecordSessionStarted(long timeStamp) {
				}

				@Override
				public void RecordSessionEnded(long timeStamp) {
				}

				@Override
				public void DataUploadTime(long ellapsedTime) {
				}

				@Override
				public void DataUploadTimeOff(long ellapsedTime) {
				}

				@Override
				public void RecordSessionId(int id, int uploadRemaining, int uploadRemaining_off) {
				}

				@Override
				public void RecordSessionCancel(String reason) {
				}

				@Override
				public void CheckDiskBatteryStatusTimer() {
					try {
						Log.i("DBG", "CheckDiskBatteryStatusTimer");
						
						// Skipped when no battery service has been created yet.
						if (Shared.gBatteryStatusService!=null)
							Shared.gBatteryStatusService.GetBatteryLevel();
						
					} catch (Exception ex) {
						ex.printStackTrace();
					}
				}
			};
			
			Shared.gTimerService = new AppTimerService();
			Shared.gTimerService.StartTimer();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	private void stopMainTimer() {
		try {
			if (Shared.gTimerService!=null) {
				Shared.gTimerService.Stop();
				Shared.gTimerService=null;
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}
	
	/**
	 * Creates the sensor manager once with Shared.gContext and reuses it on later calls. Each call
	 * starts it with NewSensorListener.
	 */
	private void startSensorManager() {
		try {
			if (Shared.gSensorManager==null)
				Shared.gSensorManager = new AppSensorManager(Shared.gContext);
			Shared.gSensorManager.StartSensorManager(NewSensorListener);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	private void stopSensorManager() {
		try {
			if (Shared.gSensorManager!=null) {
				Shared.gSensorManager.Close();
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}	
	}
	
	/**
	 * Stops any previous battery service and creates a new one. gBatteryStatusEvent is set before
	 * Start is called, so the handler is in place before the service runs.
	 */
	private void prepareBatteryStatusService() {
		try { 
			if (Shared.gBatteryStatusService!=null)
				Shared.gBatteryStatusService.Stop();
			Shared.gBatteryStatusService = new BatteryStatusService();
			Shared.gBatteryStatusEvent = new BatteryStatusService.BatteryStatusEvent() { 
				@Override
				public void BatteryStatusChanged() { 
					if (mActivityForEvents != null) mActivityForEvents.runOnUiThread(new Runnable() {
						public void run() 
						{ 
							try {							
							} catch (Exception ex) {
								ex.printStackTrace();
							}
						}
					});
					
					if (Shared.gStatusEvents!=null)
						Shared.gStatusEvents.BatteryStatusEvent();
					
					// Percent is a float, which %.1f requires; a non-floating value would throw
					// IllegalFormatConversionException.
					Log.i(TAG, "Shared.gBatteryStatusEvent Battery Status Changed: " + String.format("%s, %s, %.1f", Shared.gAppStatus.BatteryStatus.Charging, Shared.gAppStatus.BatteryStatus.UsbPlug, Shared.gAppStatus.BatteryStatus.Percent));				
					
					// Recording may continue while Percent is above AppConstants.LowBatteryStatus
					// or the battery is charging. Otherwise the record session is stopped and
					// gTimerEvent receives a cancel with reason "low battery".
					if (!Shared.gAppStatus.IsBatteryGoodForRecording()) {
						Shared.gTimerService.StopRecordSession();
						
						if (Shared.gTimerEvent!=null)
							Shared.gTimerEvent.RecordSessionCancel("low battery");	
					}
					
				}
			};
			
			Shared.gBatteryStatusService.Start();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}
	
	/**
	 * Uses the same stop, replace, set-handler, then start order as the battery service.
	 */
	private void prepareStorageStatusService() {
		try {
			if (Shared.gStorageStatusService!=null)
				Shared.gStorageStatusService.Stop();
			Shared.gStorageStatusService = new StorageStatusService();
			Shared.gStorageStatusEvent = new StorageStatusService.StorageStatusEvent() {  
				@Override
				public void StorageLow() {
					// The storage data is loaded before Low is set and before listeners are told,
					// so the check below sees whatever that load sets.
					FileManager.LoadStorageStatusData();
					Shared.gAppStatus.StorageStatus.Low = true;
					if (mActivityForEvents != null) mActivityForEvents.runOnUiThread(new Runnable() { 
						public void run() 
						{  
						}
					});
					
					if (Shared.gStatusEvents!=null)
						Shared.gStatusEvents.StorageStatusEvent();
					
					// Cancels only when Available is at or below
					// AppConstants.LowStorageVideoRecording. Otherwise Low is set but the session
					// goes on.
					if (!Shared.gAppStatus.IsStorageEnoughForRecording()) {
						Shared.gTimerService.StopRecordSession();
						
						if (Shared.gTimerEvent!=null)
							Shared.gTimerEvent.RecordSessionCancel("low storage");	
						
						if (Shared.DEBUG) 
							Log.i(TAG, String.format("Low Storage: %s mb available, record session canceled.", Shared.gAppStatus.StorageStatus.Available));
					} else {
						if (Shared.DEBUG)
							Log.i(TAG, String.format("Shared.gStorageStatusEvent Total: %s, Available: %s, Percent %s", 
								Shared.gAppStatus.StorageStatus.TotalSpace, Shared.gAppStatus.StorageStatus.Available, Shared.gAppStatus.StorageStatus.Percent));
					}
				}
				
				@Override
				public void StorageOk() {
					// Clears Low and notifies listeners; it does not restart a session that was
					// cancelled.
					FileManager.LoadStorageStatusData();
					Shared.gAppStatus.StorageStatus.Low = false;
					if (mActivityForEvents != null) mActivityForEvents.runOnUiThread(new Runnable() {
						@Override
						public void run() {
						}
					});
					
					if (Shared.gStatusEvents!=null)
						Shared.gStatusEvents.StorageStatusEvent();
					
					if (Shared.DEBUG)
						Log.i(TAG, String.format("Shared.gStorageStatusEvent >>> Total: %s, Available: %s, Percent %s", 
								Shared.gAppStatus.StorageStatus.TotalSpace, Shared.gAppStatus.StorageStatus.Available, Shared.gAppStatus.StorageStatus.Percent));
				}
			};

			Shared.gStorageStatusService.Start();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}
	
	/**
	 * Both network callbacks only forward to gStatusEvents.NetworkStatusEvent; ConnectivityType
	 * also logs the type name.
	 */
	private void prepareNetworkStatusService() {
		try {
			if (Shared.gNetworkStatusService!=null)
				Shared.gNetworkStatusService.Stop();
			Shared.gNetworkStatusService = new NetworkStatusService();
			
			Shared.gNetworkStatusEvent = new NetworkStatusService.NetworkStatusEvent() {

				@Override
				public void ConnectivityAction() {
					if (Shared.gStatusEvents != null)
						Shared.gStatusEvents.NetworkStatusEvent();
				}

				@Override
				public void ConnectivityType(String typeName) {
					Log.i(TAG, "Network Connected: " + typeName);
					if (Shared.gStatusEvents != null)
						Shared.gStatusEvents.NetworkStatusEvent();
				}
			};

			Shared.gNetworkStatusService.Start();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}
	
	
	/**
	 * Each sensor event is stored in Shared.gSensorData on the calling thread. Listeners are told
	 * only from the UI-thread runnable, so without an activity gStatusEvents.SensorEvent is never
	 * sent.
	 */
	private AppSensorManager.OnNewSensorListener NewSensorListener = new AppSensorManager.OnNewSensorListener() {

		public void onNewSensorEvent(SensorEvent sensorEvent) {

			Shared.gSensorData.NewEvent(sensorEvent);

			if (mActivityForEvents != null) mActivityForEvents.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					// The runnable reads gSensorData when it runs, so it shows the latest event,
					// which may not be the one that posted it.
					String str = String.format("%.2f, %.2f, %.2f: %.2f", 
							Shared.gSensorData.dX, Shared.gSensorData.dY, Shared.gSensorData.dZ, 
							Shared.gSensorData.g);
					
					if (Shared.gSensorData.Triggered) {
					}

					double newT = Shared.gSensorData.gEvent * 9.81;
					
					if (Shared.gStatusEvents!=null)
						Shared.gStatusEvents.SensorEvent();
				}
			});
		}
	};
	
}
