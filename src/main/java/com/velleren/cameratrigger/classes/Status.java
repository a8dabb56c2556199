/*
 * Groups the app's hardware, network, recording, storage and battery status objects, with setters
 * that fill them and two checks that decide whether recording may start.
 */
package com.velleren.cameratrigger.classes;

import com.velleren.cameratrigger.appx.AppConstants;
import com.velleren.cameratrigger.appx.DataObject.BatteryStatusData;
import com.velleren.cameratrigger.appx.DataObject.HardwareStatusData;
import com.velleren.cameratrigger.appx.DataObject.NetworkStatusData;
import com.velleren.cameratrigger.appx.DataObject.RecordingStatusData;
import com.velleren.cameratrigger.appx.DataObject.StorageStatusData;
import com.velleren.cameratrigger.appx.Shared;

public class Status {
    public HardwareStatusData HardwareStatus = new HardwareStatusData();
    public NetworkStatusData NetworkStatus = new NetworkStatusData();
    public RecordingStatusData RecordingStatus = new RecordingStatusData();
    public StorageStatusData StorageStatus = new StorageStatusData();
    public BatteryStatusData BatteryStatus = new BatteryStatusData();

    /**
     * Reads the global Shared.gAppStatus rather than this instance's fields. The check passes when
     * the battery percent is strictly above AppConstants.LowBatteryStatus or the device is
     * charging, so a charging device passes at any level.
     */
    public boolean IsBatteryGoodForRecording() {
        boolean _State = false;
        if (Shared.gAppStatus.BatteryStatus.Percent > AppConstants.LowBatteryStatus || Shared.gAppStatus.BatteryStatus.Charging)
            _State = true;
        return _State;

    }

    /**
     * This also reads the global status. Available storage must be strictly greater than
     * AppConstants.LowStorageVideoRecording, so a value exactly equal to the limit fails.
     */
    public boolean IsStorageEnoughForRecording() {
        boolean _State = false;
        if (Shared.gAppStatus.StorageStatus.Available > AppConstants.LowStorageVideoRecording)
            _State = true;
        return _State;
    }

    /**
     * One flag drives both the engine and the OBD indicators, so after this call they always
     * match.
     */
    public void SetObdEngineStatus(boolean State) {
        HardwareStatus.EngineOn = State;
        HardwareStatus.ObdOn = State;
    }

    public void SetGpsStatus(boolean State) {
        HardwareStatus.GpsOn = State;
    }

    /**
     * Copies the raw battery values as given, with no check that Percent agrees with Level over
     * Scale.
     */
    public void SetBatteryStatus(int Level, int Scale, float Percent, boolean Charging, int ChargePlug,
                                 boolean UsbPlug, boolean AcPlug, boolean WirelessPlug) {
        BatteryStatus.Level = Level;
        BatteryStatus.Scale = Scale;
        BatteryStatus.Percent = Percent;
        BatteryStatus.Charging = Charging;

        BatteryStatus.ChargePlug = ChargePlug;
        BatteryStatus.UsbPlug = UsbPlug;
        BatteryStatus.AcPlug = AcPlug;
        BatteryStatus.WirelessPlug = WirelessPlug;
    }
}
