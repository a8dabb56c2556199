/*
 * Starts and stops the app's background services (a timer, the sensor manager, and battery,
 * storage and network monitors), all kept in static fields on Shared so other code can reach them.
 * Each prepare step stops any instance already in Shared, creates a new one, stores its callback
 * in Shared's matching event field, then starts it. Callbacks mostly forward to
 * Shared.gStatusEvents when it is set. A low battery or low storage ends the current record
 * session through AppTimerService and reports a cancel reason to Shared.gTimerEvent. Each helper
 * catches and prints its own exceptions, so a failing step does not stop the later ones.
 */
package com.velleren.cameratrigger.classes;

import android.app.Activity;
import android.hardware.SensorEvent;
import android.util.Log;

import com.velleren.cameratrigger.AppShared;
import com.velleren.cameratrigger.Shared;
import com.velleren.cameratrigger.sensor.AppSensorManager;
import com.velleren.cameratrigger.services.AppTimerService;
import com.velleren.cameratrigger.services.BatteryStatusService;
import com.velleren.cameratrigger.services.NetworkStatusService;
import com.velleren.cameratrigger.services.StorageStatusService;
import com.velleren.cameratrigger.util2.FileManager;
import com.velleren.cameratrigger.util2.UtilGeneralHelper;

public class MainServices {
    private static final String TAG = "MainServices";

    /**
     * Used only to run listener work on this activity's UI thread; when it is null (no-argument
     * constructor), those UI-thread posts are skipped.
     */
    private Activity mActivityForEvents;
    private boolean mStartObdService = false;

    public MainServices() { }
    public MainServices(Activity act) { mActivityForEvents = act; mStartObdService = false; }
    public MainServices(Activity act, boolean startObdService) { mActivityForEvents = act; mStartObdService = startObdService; }

    /**
     * The timer is set up first, so Shared.gTimerEvent is already in place when battery or storage
     * callbacks try to cancel a session through it.
     */
    public void Start() {
        try
        {
            startMainTimer();
            // Needs Shared.gSensorManager to exist already, because startSensorManager does not
            // create it.
            startSensorManager();
            prepareBatteryStatusService();
            prepareStorageStatusService();
            prepareNetworkStatusService();
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
    }

    /**
     * Stop handles the timer and sensors through their helpers, then stops the three monitors
     * inline; these share one try block, so a throw from one monitor skips the rest.
     */
    public void Stop() {
        try
        {
            stopMainTimer();
            stopSensorManager();
            if (Shared.gSensorManager != null) {
                Shared.gSensorManager.Close();				// app level
            }
            // The references stay in Shared after Stop; a later Start stops any existing instance
            // again before replacing it.
            if (Shared.gBatteryStatusService != null) {
                Shared.gBatteryStatusService.Stop();
            }
            if (Shared.gStorageStatusService != null) {
                Shared.gStorageStatusService.Stop();
            }
            if (Shared.gNetworkStatusService != null) {
                Shared.gNetworkStatusService.Stop();
            }
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
    }

    //#region [ Main App Timer ]

    private void startMainTimer() {
        try
        {
            // only if it is needed
            if (Shared.gTimerService != null) {
                // AppTimerService.Stop is static, so it acts on the timer whatever instance is
                // stored; in the shown code the Shared instance is only tested for null, as a
                // running marker.
                AppTimerService.Stop();
                Shared.gTimerService = null;
            }

            // AppTimerService Events
            Shared.gTimerEvent = new AppTimerService.MainTimerEvent() {
                @Override
                public void TimerStarted(long interval) {
                }

                @Override
                public void RecordSessionStarted(long secondsLeft) {
                }

                @Override
                public void RecordSessionEnded(long secondsLeft) {
                }

                @Override
                public void RecordSessionCancel(String reason) {
                }

                @Override
                public void RecordSessionId(int RecordInProgress, int  CurrentRecordId, int  SupportPageId) {

                }

                @Override
                public void TimerStopped(long secondsLeft) {
                }

                @Override
                public void DataUploadTime(long SecondsLeft) {
                }

                @Override
                public void DataUploadTimeOff(long TimeLeft) {
                }

                // On each tick, listeners refresh their battery display, then the auto-start range
                // flag is recomputed and reported.
                @Override
                public void TimerElapsed() {
                    try
                    {
                        if(Shared.gStatusEvents != null) {
                            Shared.gStatusEvents.BatteryStatusEvent();
                        }
                        // The result is stored in AppShared before listeners are told, so a
                        // listener reading AppAutoStartTimerInRange sees the same value it was
                        // passed.
                        AppShared.AppAutoStartTimerInRange = UtilGeneralHelper.IsTimelapseAutoStartTimerRange();
                        if(Shared.gStatusEvents != null) {
                            Shared.gStatusEvents.TimelapseAutoStartEvent(AppShared.AppAutoStartTimerInRange);
                        }
                    }
                    catch (Exception ex)
                    {
                        ex.printStackTrace();
                    }
                }

                // Only polls the battery level; storage changes arrive through the storage
                // service's own callbacks.
                @Override
                public void CheckDiskBatteryStatusTimer() {
                    try
                    {
                        Log.i("DBG", "CheckDiskBatteryStatusTimer");
                        if(Shared.gBatteryStatusService != null) {
                            Shared.gBatteryStatusService.GetBatteryLevel();
                        }

                    }
                    catch (Exception ex)
                    {
                        ex.printStackTrace();
                    }
                }
            };

            // AppTimerService
            Shared.gTimerService = new AppTimerService();
            // The instance is created first so stopMainTimer and the next startMainTimer see a
            // non-null marker and stop this timer.
            AppTimerService.StartTimer();
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
    }

    private void stopMainTimer() {
        try
        {
            if (Shared.gTimerService != null) {
                AppTimerService.Stop();
                Shared.gTimerService = null;
            }
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
    }

    //#endregion

    //#region [ Sensors Manager ]

    private void startSensorManager() {
        try
        {
            // There is no null check; a null Shared.gSensorManager throws here, the exception is
            // printed, and Start goes on to the battery step.
            Shared.gSensorManager.StartSensorManager(NewSensorListener);
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
    }

    private void stopSensorManager() {
        try
        {
            // Close is called only when a sensor manager exists, so Stop can run safely before any
            // Start.
            if(Shared.gSensorManager != null) {
                Shared.gSensorManager.Close();
            }
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
    }

    //#endregion

    //#region [ Sensor Data Objects ]

    private AppSensorManager.OnNewSensorListener NewSensorListener = new AppSensorManager.OnNewSensorListener() {
        @Override
        public void onNewSensorEvent(SensorEvent sensorEvent) {
            // The shared sensor data is updated on the calling thread. Listeners are notified on
            // the activity's UI thread, when there is one.
            Shared.gSensorData.NewEvent(sensorEvent);
            if (mActivityForEvents != null) mActivityForEvents.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    String text = String.format("%.2f, %.2f, %.2f: %.2f",
                                              Shared.gSensorData.dX, Shared.gSensorData.dY, Shared.gSensorData.dZ, Shared.gSensorData.g);
                    boolean triggered = Shared.gSensorData.Triggered;
                    double gEvent = Shared.gSensorData.gEvent;
                    // SensorEvent carries no arguments; listeners read the values from
                    // Shared.gSensorData themselves.
                    if(Shared.gStatusEvents != null) { Shared.gStatusEvents.SensorEvent(); }
                }
            });
        }
    };

    //#endregion

    //#region [ Battery ]

    private void prepareBatteryStatusService() {
        try
        {
            if (Shared.gBatteryStatusService != null) {
                Shared.gBatteryStatusService.Stop();
            }
            Shared.gBatteryStatusService = new BatteryStatusService();
            // Each battery change first notifies app listeners and logs charging, USB and percent,
            // then checks whether recording may continue.
            Shared.gBatteryStatusEvent = new BatteryStatusService.BatteryStatusEvent() {
                @Override
                public void BatteryStatusChanged() {
                    if (mActivityForEvents != null) mActivityForEvents.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                        }
                    });

                    // app events
                    if(Shared.gStatusEvents != null) {
                        Shared.gStatusEvents.BatteryStatusEvent();
                    }

                    Log.i(TAG, "Shared.gBatteryStatusEvent Battery Status Changed: " + String.format("%s, %s, %.1f",
                            Shared.gAppStatus.BatteryStatus.Charging, Shared.gAppStatus.BatteryStatus.UsbPlug,
                            Shared.gAppStatus.BatteryStatus.Percent));

                    // This runs on every battery change, so while the battery stays below the
                    // recording threshold, each further change stops the session again and sends
                    // another "low battery" cancel.
                    if(!Shared.gAppStatus.IsBatteryGoodForRecording()) {
                        AppTimerService.StopRecordSession();
                        if(Shared.gTimerEvent != null) {
                            Shared.gTimerEvent.RecordSessionCancel("low battery");
                        }
                    }
                }
            };
            Shared.gBatteryStatusService.Start();
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
    }

    //#endregion

    //#region [ Storage, etc ]

    private void prepareStorageStatusService() {
        try
        {
            if (Shared.gStorageStatusService != null) {
                Shared.gStorageStatusService.Stop();
            }
            Shared.gStorageStatusService = new StorageStatusService();
            Shared.gStorageStatusEvent = new StorageStatusService.StorageStatusEvent() {
                @Override
                public void StorageLow() {
                    // Storage figures are reloaded before the flag is set and listeners are told,
                    // so StorageStatusEvent handlers see current Total, Available and Percent
                    // values.
                    FileManager.LoadStorageStatusData();
                    Shared.gAppStatus.StorageStatus.Low = true;

                    if (mActivityForEvents != null) mActivityForEvents.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                        }
                    });
                    if(Shared.gStatusEvents != null) {
                        Shared.gStatusEvents.StorageStatusEvent();
                    }

                    // A low-storage signal alone does not end recording; the session is cancelled
                    // only when IsStorageEnoughForRecording is false for the reloaded figures.
                    if(!Shared.gAppStatus.IsStorageEnoughForRecording()) {
                        AppTimerService.StopRecordSession();
                        if(Shared.gTimerEvent != null) {
                            Shared.gTimerEvent.RecordSessionCancel("low storage");
                        }

                        if(Shared.DEBUG) {
                            Log.i(TAG, String.format("Low Storage: %s mb available, record session canceled.",
                                    Shared.gAppStatus.StorageStatus.Available));
                        }
                    } else {
                        if (Shared.DEBUG) {
                            Log.i(TAG, String.format("Shared.gStorageStatusEvent Total: %s, Available: %s, Percent %s",
                                                        Shared.gAppStatus.StorageStatus.TotalSpace,
                                                        Shared.gAppStatus.StorageStatus.Available,
                                                        Shared.gAppStatus.StorageStatus.Percent));
                        }
                    }
                }

                @Override
                public void StorageOk() {
                    FileManager.LoadStorageStatusData();
                    // Clearing the flag only updates status; no record session is restarted here.
                    Shared.gAppStatus.StorageStatus.Low = false;

                    if (mActivityForEvents != null) mActivityForEvents.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                        }
                    });
                    if(Shared.gStatusEvents != null) {
                        Shared.gStatusEvents.StorageStatusEvent();
                    }

                    if(Shared.DEBUG) {
                        Log.i(TAG, String.format("Shared.gStorageStatusEvent >>> Total: %s, Available: %s, Percent %s",
                                                 Shared.gAppStatus.StorageStatus.TotalSpace,
                                                 Shared.gAppStatus.StorageStatus.Available,
                                                 Shared.gAppStatus.StorageStatus.Percent));
                    }
                }
            };
            Shared.gStorageStatusService.Start();
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
    }

    //#endregion

    //#region [ Network ]

    private void prepareNetworkStatusService() {
        try
        {
            if (Shared.gNetworkStatusService != null) {
                Shared.gNetworkStatusService.Stop();
            }
            Shared.gNetworkStatusService = new NetworkStatusService();
            // Both connectivity callbacks raise the same NetworkStatusEvent; ConnectivityType also
            // logs the connection type.
            Shared.gNetworkStatusEvent = new NetworkStatusService.NetworkStatusEvent() {
                // Network connectivity

                @Override
                public void ConnectivityAction() {

                    if(Shared.gStatusEvents != null) {
                        Shared.gStatusEvents.NetworkStatusEvent();
                    }
                }

                @Override
                public void ConnectivityType(String type) {
                    Log.i(TAG, "Network Connected: " + type);
                    if(Shared.gStatusEvents != null) {
                        Shared.gStatusEvents.NetworkStatusEvent();
                    }
                }
            };

            // The callback is already in Shared when Start runs, as with the battery and storage
            // services.
            Shared.gNetworkStatusService.Start();
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
    }

    //#endregion
}
