/*
 * Holds shared preference keys and their string defaults, storage and battery thresholds, stop
 * reasons, activity request codes and scheduler intent actions for the recording and upload parts
 * of the app. All members are constants except ContinuousFocusing, which is a mutable static
 * shared by every reader.
 */
package com.velleren.cameratrigger.appx;

public class AppConstants {


    /**
     * Preference keys; most have a matching DEFAULT_ constant below. Those defaults are strings,
     * e.g. "30", and are parsed by whoever reads them.
     */
    public static final String KEY_DATA_UPLOAD_ON = "data_upload_on";
    public static final String KEY_DATA_UPLOAD_OFF = "data_upload_off";
    public static final String KEY_REMOTE_SERVER_URL = "remote_server_url";
    public static final String KEY_DATA_FORMAT = "data_format";
    public static final String KEY_ACCELEROMETER_THRESHOLD = "accelerometer_threshold";
    public static final String KEY_DEVELOPER_MODE = "developer_mode";

    public static final String KEY_VIDEO_SIZE_DEFAULT = "video_size_default";
    public static final String KEY_VIDEO_SIZE_OFF = "video_size_off";
    public static final String KEY_VIDEO_SESSION_DURATION = "video_session_duration";
    public static final String KEY_RECORD_FOLDER = "record_folder";

    public static final String DATA_FORMAT_CSV = "csv";
    public static final String DATA_FORMAT_JSON = "json";
    public static final String DEFAULT_REMOTE_SERVER_URL = "http://localhost:8080/dashboardcam";
    public static final String DEFAULT_REMOTE_UPLOAD_URL = "http://localhost:8080/dashboardcam";
    public static final String DEFAULT_UPLOAD_FREQUENCY_ENGINE_ON = "30";
    public static final String DEFAULT_UPLOAD_FREQUENCY_ENGINE_OFF = "300";
    public static final String DEFAULT_UPLOAD_ACCELEROMETER_THRESHOLD = "2";
    public static final String DEFAULT_DATA_FORMAT = "csv";
    public static final boolean DEFAULT_DEVELOPER_MODE = true;

    /**
     * Sizes are written as "<width>x<height>" text, e.g. 1280 by 720.
     */
    public static final String DEFAULT_VIDEO_SIZE_DEFAULT = "1280x720";
    public static final String DEFAULT_VIDEO_SIZE_OFF = "720x480";
    public static final String DEFAULT_VIDEO_SESSION_DURATION = "300";
    public  static final String DEFAULT_VIDEO_RECORD_FOLDER = "Records";



    public static final String PREF_CONTIUOUS_FOCUSMODE_KEY = "pref_continuous_focusmode_key";
    public static final int CONTIUOUS_FOCUSMODE_NONE = 1;
    public static final int CONTIUOUS_FOCUSMODE_FAST = 2;
    public static final int CONTIUOUS_FOCUSMODE_SLOW = 3;
    /**
     * Not final: it starts at CONTIUOUS_FOCUSMODE_FAST (2) and any code may change it at runtime
     * for all readers.
     */
    public static int ContinuousFocusing = CONTIUOUS_FOCUSMODE_FAST;

    public static final int LowBatteryStatus = 5;
    // minimum free space in mb for video recording
    public static final int LowStorageVideoRecording = Shared.DEBUG ? 300 : 200;
    // 50 mb for data recording
    public static final int LowStorageDataRecording = 50;

    /**
     * Passed as the cancel reason when a record session cannot start, e.g. by FileManager when
     * space cannot be freed.
     */
    public static final String REASON_LOW_STORAGE = "low storage";
    public static final String REASON_LOW_BATTERY = "low battery";

    public static final String KEY_CONNECTED_DEVICE_NAME = "connected_device_name";
    public static final String KEY_CONNECTED_DEVICE_ADDRESS = "connected_device_address";

    public static final int REQUEST_CONNECT_DEVICE_SECURE = 1;
    public static final int REQUEST_CONNECT_DEVICE_INSECURE = 2;
    public static final int REQUEST_ENABLE_BT = 3;
    /**
     * Has the same value, 1, as REQUEST_CONNECT_DEVICE_SECURE, so a result code of 1 matches both.
     */
    public static final int REQUEST_CONNECT_DEVICE = 1;

    public static final String MAIN_RECORDING_SCHEDULER_INTENT_FILTER = "busyweb.com.cameratrigger.MAINRECORDING";
    public static final String OFF_UPLOAD_DATA_SCHEDULER_INTENT_FILTER = "busyweb.com.cameratrigger.OFFUPLOADDATA";
    public static final String MAIN_UPLOAD_DATA_SCHEDULER_INTENT_FILTER = "busyweb.com.cameratrigger.MAINUPLOADDATA";


    private static final int REQUEST_CODE_STORAGE_CREATE = 2222;
    private static final int REQUEST_CODE_STORAGE_ACCESS = 1111;
}
