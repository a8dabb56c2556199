/*
 * Holds the app's process-wide state as static fields: folder paths, camera and detection
 * settings, status flags, preview and detection buffers, cloud-upload state and user preferences,
 * plus the integer codes that other classes exchange as message and status values. No field is
 * per-instance, so a value written in one place is seen everywhere in the process. The FileFilter
 * fields decide which entries a file listing keeps. The two bitmap-option factories build
 * BitmapFactory.Options for decoding, one reusing a shared object and one making a new object on
 * each call. onCreate assigns nothing, so every field keeps its declared default until other code
 * changes it.
 */
package com.velleren.cameratrigger;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.hardware.Camera;
import android.media.MediaPlayer;
import android.media.SoundPool;
import android.net.Uri;
import android.os.Environment;
import android.view.Display;
import android.view.Surface;

import androidx.documentfile.provider.DocumentFile;

import com.dropbox.client2.DropboxAPI;
import com.dropbox.client2.android.AndroidAuthSession;
import com.google.android.gms.drive.DriveId;
import com.velleren.cameratrigger.classes.SettingData;
import com.velleren.cameratrigger.handlers.CommandHandler;
import com.velleren.cameratrigger.util2.Util;

import java.io.File;
import java.io.FileFilter;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

/**
 * Besides the Application subclass, the class serves as a static store. getInstance can also build
 * an instance through the private constructor.
 */
public class AppShared extends Application {

	private static AppShared INSTANCE;
	
	public static final String AppPublicKey = "YOUR_APP_PUBLIC_KEY";
	public static boolean DEBUG;
	public static boolean FOR_DEBUG = false;
	public static boolean EnableErrorLogTextFile = true;
	
	public static final String SKU_TEST_PURCHASED = "android.test.purchased";
	public static final String SKU_PREMIUM = "premium_no_ad";
	
	public static final String AdId = "YOUR_AD_UNIT_ID";
	// full screen ad unit
	public static final String FullScreenAdId = "YOUR_FULLSCREEN_AD_UNIT_ID";
	/**
	 * 1000 * 60 gives 60,000, which is one minute if read as milliseconds. The field is a long so
	 * it can be compared with time values of that type without a cast.
	 */
	public static final long FullScreenAdInterval = 1000 * 60;
	public static final int RC_REQUEST = 11223;
	
	public static final String PreviewRecordFolderName = "records";
	public static final String TempFolderName = "temp";
	public static final String ImageFolderName = "images";
	public static final String VideoFolderName = "videos";
	public static final String RecordFolderPrefix = "Rec-";
	public static final String RootFolderName = "CameraTrigger";
	public static String NewFramePrefix = "New frame";
	public static final String ThumbFolderName = "thumbs";
	public static final String RecordFolderName = "records";
	
	public static final String PreferenceRootFolderKey = "app_root_folder";
	
	/**
	 * Built once when the class loads, from the external storage directory plus the root folder
	 * name. The trailing slash lets callers append a file or folder name directly. Later changes
	 * to the storage state do not update this string.
	 */
	public static String RootFolder = Environment.getExternalStorageDirectory().toString() + "/" + RootFolderName + "/";
	public static String CurrentPreviewRecordFolder = "";
	public static DocumentFile gCurrentRecordingFolder = null;
	public static String AppRecFolder = "";
	
	/**
	 * Java runs static initializers in textual order, so this field must stay below RootFolder to
	 * pick up its value. It copies the reference at class load, so a later assignment to
	 * RootFolder does not change gRootFolder.
	 */
	public static String gRootFolder = RootFolder;
	public static String gLastPhotoPath = "";
	public static DocumentFile gLastDocumentFile = null;
	public static Uri gLastDocumentFileUri = null;
	
	public static boolean DoNotShowMyAppLinkForAmazon = false;
	
	/**
	 * The current and parent folder fields start at the same root path. Like gRootFolder, they do
	 * not follow later changes to RootFolder.
	 */
	public static String FvCurrentFolder = RootFolder;
	public static String FvParentFolder = RootFolder;
	
	// operation app modes
	public static final int APPMODE_NONE = 0;
	/**
	 * AppMode takes one of these three values at a time, and it defaults to camera mode.
	 */
	public static final int APPMODE_CAMERA = 1;
	public static final int APPMODE_REMOTE = 2;

	// camera trigger FacingMode
	public static final int CAMERA_FRONT = 1;
	public static final int CAMERA_BACK = 0;
	
	public static final int CAMERA_MODE_PHOTO = 0;
	public static final int CAMERA_MODE_VIDEO = 1;
	
	// app camera modes
	public static int AppMode = APPMODE_CAMERA;
	/**
	 * CameraMode starts as CAMERA_BACK, which is 0. That is the same number as CAMERA_MODE_PHOTO,
	 * so the field's value alone does not show which of the two constants it was set from.
	 */
	public static int CameraMode = CAMERA_BACK;
	public static int CameraLensFacing = 0;
	public static boolean FrontCameraMode = false;
	public static String CaptureMode = "preview3";
	public static String OutputVideoSize = "640x480";
	public static String CaptureFlashMode = "off";
	public static String DetectionSensitivity = "medium";
	public static String SelfTimerValue = "0";
	public static boolean DetectionSoundPlay = false;
	
	/**
	 * Apart from NONE, each status constant is a single distinct bit. They can therefore be ORed
	 * into AppStatus and tested with a mask. For example, CONNECTED | PREVIEW_RUNNING gives
	 * 0x0006, and (0x0006 & APP_STATUS_PREVIEW_RUNNING) != 0 is true.
	 */
	public static final int APP_STATUS_NONE = 0x0000;
	public static final int APP_STATUS_CONNECTED = 0x0002;
	public static final int APP_STATUS_PREVIEW_RUNNING = 0x0004;
	public static final int APP_STATUS_PREVIEW_PAUSED = 0x0008;
	public static final int APP_STATUS_PREVIEW_STOPPED = 0x0010;
	public static final int APP_STATUS_ACTION_PHOTO = 0x0020;
	public static final int APP_STATUS_ACTION_VIDEO = 0x0040;
	public static final int APP_STATUS_ACTION_PHOTO_TAKING = 0x0080;
	public static final int APP_STATUS_ACTION_VIDEO_RECORDING = 0x0100;
	public static final int APP_STATUS_ACTION_RUNNING = 0x0200;
	public static final int APP_STATUS_ACTIVITY_MAIN = 0x0400;
	public static final int APP_STATUS_ACTIVITY_SETTINGS = 0x0800;
	
	public static final int FileViewPrevious_Splash = 0;
	public static final int FileViewPrevious_Main = 1;
	public static final int FileViewPrevious_Play = 2;
	public static int FileViewPrevious = FileViewPrevious_Splash;
	
	public static Resources gResources = null;
	public static Display gDisplay = null;
	public static Display display = null;
	public static int DisplayOrientation = Configuration.ORIENTATION_PORTRAIT;
	public static int DisplayWidth = 480;
	public static int DisplayHeight = 800;
	
	public static String[] gPhotoSizeValues = null;
	public static String[] gVideoSizeValues = null;
	public static String[] gPreviewSizeValues = null;
	public static String[] gFocusModeValues = null;
	public static String[] gFlashModeValues = null;
	
	public static Rect DetectionArea = new Rect(1, 1, 1, 1);
	
	public static String gWearCommand;
	public static String gWearPath;
	public static boolean gWearConnected = false;
    
    /**
     * Message codes from separate groups reuse numbers. MESSAGE_PREVIEW_REQUEST,
     * MESSAGE_CHANGE_DETECTED and MESSAGE_PROCESS_START are all 1. MESSAGE_PREVIEW_REFRESH and
     * MESSAGE_PROCESS_DETECTION_PREDELAY are both 20. A code is only meaningful within the group
     * its receiver expects.
     */
    public static final int MESSAGE_OPEN_ACTIVITY = -1000;
    public static final int MESSAGE_CLOSE_ACTIVITY = -1001;
	public static final int MESSAGE_GPS_DATA_READY = -4;
	public static final int MESSAGE_TRIGGER_DATA_READY = -5;
	public static final int MESSAGE_DISPLAY_MESSAGE = -2001;
	public static final int MESSAGE_STATUS_MESSAGE = -2002;
	public static final int MESSAGE_ACTION_COMMAND = -3001;
	public static final int MESSAGE_SETTINGS_COMMAND = -4001;
	public static final int MESSAGE_SETTINGS_VALUES = -5001;
	public static final int MESSAGE_SETTINGS_SET = -6001;
	
    /**
     * This group overlaps the process codes below. For example, 3 is both MESSAGE_CAMERA_REQUEST
     * and MESSAGE_PROCESS_PROCESSING. Adding a code to either group needs a check against the
     * other groups if one receiver handles both.
     */
    public static final int MESSAGE_PREVIEW_REQUEST = 1;
    public static final int MESSAGE_PREVIEW_SAVE_REQUEST = 2;
    public static final int MESSAGE_CAMERA_REQUEST = 3;
    public static final int MESSAGE_CAMERA_SAVE_REQUEST = 4;
    
    public static final int MESSAGE_DETECTION_REQUEST = 10;
    public static final int MESSAGE_DETECTION_REQUEST_PREDELAY = 11;

    
    
    public static final int MESSAGE_BATTERY_DISK_STATUS = 2104;
    
    public static final int MESSAGE_PREVIEW_BACKGROUD = 100;
    public static final int MESSAGE_PREVIEW_UPDATE = 101;
    public static final int MESSAGE_PREVIEW_FOREGROUND = 200;
    public static final int MESSAGE_PREVIEW_OVERLAY = 201;
    public static final int MESSAGE_PREVIEW_REFRESH = 20;
    
    public static final int MESSAGE_CHANGE_DETECTED = 1;
    public static final int MESSAGE_CHANGE_NOT_DETECTED = 0;
    
    // image processing and saving flags
    public static final int MESSAGE_PROCESS_NONE = 0;
    /**
     * ProcessingStatus takes one of these values at a time. The values are plain numbers, not
     * bits, so they are compared for equality and never combined.
     */
    public static final int MESSAGE_PROCESS_START = 1;
    public static final int MESSAGE_PROCESS_END = 2;
    public static final int MESSAGE_PROCESS_PROCESSING = 3;
    public static final int MESSAGE_PROCESS_DETECTED = 4;
    public static final int MESSAGE_PROCESS_SAVEED = 5;
    public static final int MESSAGE_PROCESS_ERROR_CAMERA = 10;
    public static final int MESSAGE_PROCESS_ERROR_SAVE = 11;
    public static final int MESSAGE_PROCESS_ERROR_FILEFOLDER = 12;
    public static final int MESSAGE_PROCESS_ERROR_UNKNOWN = 13;
    public static final int MESSAGE_PROCESS_ERROR_SDCARD = 14;
    public static final int MESSAGE_PROCESS_VIDEO_RECORDING = 15;
    
    // image processing and saving detection flags
    public static final int MESSAGE_PROCESS_DETECTION_NO_CHANGE = 1110;
    /**
     * The detection codes sit in the 1000s. The exception is PREDELAY at 20, which falls inside
     * the range used by the preview messages above.
     */
    public static final int MESSAGE_PROCESS_DETECTION_DETECTED = 1100;
    public static final int MESSAGE_PROCESS_DETECTION_PREDELAY = 20;
    public static final int MESSAGE_PROCESS_DETECTION_SAVING = 1200;
    public static final int MESSAGE_PROCESS_DETECTION_SAVING_FINISHED = 1210;
    
    public static final int MESSAGE_PROCESS_DETECTION_START = 1000;
    public static final int MESSAGE_PROCESS_ONTOP_START_VIDEO_DETECTION_SESSION = 1300;
    
    public static int gPreviewWidth = 0;
    public static int gPreviewHeight = 0;
    
    public static boolean gPreviewMonoMode = false;
    public static boolean gDataProcessing = false;
    
    public static int gRequestMode = 11;
    
    public static int ProcessingStatus = MESSAGE_PROCESS_NONE;
    
    /**
     * Both timestamps are taken at class load, so DetectionEnd - DetectionStart is 0 or a few
     * milliseconds until code sets them at real detection events.
     */
    public static long DetectionStart = System.currentTimeMillis();
    public static long DetectionEnd = System.currentTimeMillis();
    
    // self-timer delay in ms before a started detection begins
    public static int DetectionPreDelay = 0;
 
    /**
     * Unlike APP_STATUS_NONE, the "none" state here is the bit 0x0002, not zero. A check for no
     * detection must therefore compare with DETECT_STATUS_NONE, because a test against 0 would
     * never match the default DetectionStatus.
     */
    public static final int DETECT_STATUS_NONE = 0x0002;
    public static final int DETECT_STATUS_PREDELAY = 0x0004;
    public static final int DETECT_STATUS_RUNNING = 0x0008;
    public static final int DETECT_STATUS_DETECTED = 0x0010;
    public static final int DETECT_STATUS_DETECTED_PROCESSING = 0x0020;
    public static final int DETECT_STATUS_STOP_REQUESTED = 0x0040;
    
    public static int DetectionStatus = DETECT_STATUS_NONE;
    
    /**
     * These delays are plain ints with no declared unit. Any code that changes one should keep the
     * unit its readers already assume.
     */
    public static int PhotoSaveDelay = 100; 
    public static int FrameSaveDelay = 50;
    public static int NewDetectionDelay = 100;
    public static int CameraContinueDelay = 100;
    public static int FrameContinueDelay = 50;
    
    public static int DetectorWidth = 0;
    public static int DetectorHeight = 0;
    
	// record modes
	public static final int RECORD_MODE_PHOTO = 1;
	/**
	 * RecordMode holds one of these two values. It is a separate field from TriggerMode, which
	 * uses MODE_MOTION or MODE_TIMELAPSE, so photo or video output and motion or time-lapse
	 * triggering are chosen independently.
	 */
	public static final int RECORD_MODE_VIDEO = 2;
	
	public static final int MODE_MOTION = 1;
    public static final int MODE_TIMELAPSE = 2;
    
    public static int RecordMode = RECORD_MODE_PHOTO;
	
	public static final int IMAGEMODE_CAM = 1;
	public static final int IMAGEMODE_SCR = 2;
	
	public static int ImageMode = IMAGEMODE_SCR; 
	
	// DELAY constants and mode values
	public static final int DELAY_1 = 1;
	public static final int DELAY_5 = 5;
	public static final int DELAY_10 = 10;
	/**
	 * DelayMode stores the constant's number directly, so its value equals the number in the
	 * constant's name.
	 */
	public static int DelayMode = DELAY_10; 
	/**
	 * VideoRecordSeconds further down is initialised from V_DURATION_15, so it holds this
	 * constant's numeric value, 16.
	 */
	public static final int V_DURATION_15 = 16;
	public static final int V_DURATION_30 = 31;
	public static final int V_DURATION_60 = 61;
	public static final int RATE_HIGH = 1;
	public static final int RATE_MEDIUM = 2;
	public static final int RATE_LOW = 3;
	public static int RateMode = RATE_MEDIUM; 
	public static final int DETECT_SINGLE = 1;
	public static final int DETECT_CONTINUOUS = 10;
	public static int DetectMode = DETECT_CONTINUOUS; 
	public static final int AUTOFOCUS_ON = 1;
	public static final int AUTOFOCUS_OFF = 2;
	public static int AutofocusMode = AUTOFOCUS_OFF;
	public static final int IMAGE_LARGE = 1;
	public static final int IMAGE_MEDIUM = 2;
	public static final int IMAGE_SMALL = 3;
	public static int ImagesizeMode = IMAGE_SMALL;
	/**
	 * Both sizes stay null until code assigns a camera size, so readers must check for null before
	 * reading width or height.
	 */
	public static Camera.Size LargeSize = null;
	public static Camera.Size SmallSize = null;

	public static final int SOUND_ON = 1;
	public static final int SOUND_OFF = 2;
	public static int SoundMode = SOUND_ON;
	public static final int FOCUS_BEEP_VOLUME = 100;
	
	/**
	 * This is a shared flag with no locking. Writers and readers on different threads see it as an
	 * ordinary static field.
	 */
	public static boolean StopDetetionProcess = false;
	
	/**
	 * The bitmap and pixel-array buffers below start as null and are filled by code outside this
	 * class. Any of them may still be null when read.
	 */
	public static Bitmap gPreviewImage = null;
	public static Bitmap gPreviewImageScaled = null;
	
	public static Bitmap gDetectionBitmap = null;
	public static Bitmap gDetectionBitmapOverlay = null;
	public static Bitmap gDetectionBitmapPrev = null;
	public static Bitmap gDetectionBitmapExposure = null;
	public static Bitmap gDetectionBitmapBrightness = null;
	public static Bitmap gDetectionBitmapContrast = null;
	
	public static Bitmap gGrayScaleImage = null;
	public static Bitmap gGrayScaleImageBlur = null;
	public static Bitmap gDetectionBitmapGray = null;
	public static Bitmap gDetectionBitmapGrayPrev = null;
	
	public static int[] gDetectionBitmapInt = null;
	public static int[] gDetectionBitmapIntPrev = null;
	public static int[] gDetectionBitmapIntOverlay = null;
	
	public static int[] gGrayScaleDataInt = null;
	
	public static byte[] gPreviewData = null;
	public static byte[] gPreviewDataReceived = null;
	public static int[] gPreviewDataInt = null;
	public static int[] gPreviewDataIntPrevious = null;
	public static int[] gPreviewDataIntFull = null;
	public static int[] gPreviewDataIntFC = null;
	public static int[] gPreviewDataIntScaled = null;

	public static String CurrentBurstFolder = "";
	/**
	 * These are boxed Long values, not long, so null can mean "not set". Unboxing one while it is
	 * null throws NullPointerException, so readers must test for null first.
	 */
	public static Long FrameBurstStart = null;
	public static Long FrameBurstEnd = null;
	public static int FrameNumber = 0;
	
	public static String CurrentBurstFolderPath = "";
	
	/**
	 * TimeLapseMode holds one of these index values, 1 to 8, not a duration. It defaults to
	 * TIMELAPSE_1M, which is 5. Converting an index to a delay is left to the code that reads it.
	 */
	public static int TIMELAPSE_2S = 1;
	public static int TIMELAPSE_5S = 2;
	public static int TIMELAPSE_10S = 3;
	public static int TIMELAPSE_30S = 4;
	public static int TIMELAPSE_1M = 5;
	public static int TIMELAPSE_5M = 6;
	public static int TIMELAPSE_10M = 7;
	public static int TIMELAPSE_30M = 8;
	
	public static int TimeLapseMode = TIMELAPSE_1M;
	
	public static boolean TimeLapseRecord = false;
	
	public static SimpleDateFormat formatDate = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
	
	public static int CameraId = 0;
	public static int gOrientation = -1;
	
	public static SettingData NotificationSettings = null;
	
	// Dropbox and Google Drive upload state
	public static DropboxAPI<AndroidAuthSession> DropboxApi = null;
	/**
	 * This upload state starts as not logged in, no folder found and no folder id. It stays that
	 * way until the Dropbox or Google Drive code sets it.
	 */
	public static boolean UploadTodayFolderOk = false;
	public static boolean GoogleDriveLoggedIn = false;
	public static boolean AppFolderExists = false;
	public static DriveId AppFolderId = null;
	
	// file explorer selection
	public static String SelectedFilePath = "";
	/**
	 * Both selections start empty, meaning nothing has been picked in the file explorer yet.
	 */
	public static String SelectedGpsPath = "";
	
	public static boolean gDeviceUpsideDown = false;
	/**
	 * gRotation starts at Surface.ROTATION_90. gDegrees starts at 0, so the two are not kept in
	 * step by their defaults.
	 */
	public static int gRotation = Surface.ROTATION_90;
	public static int gDegrees = 0;
	public static Util.BatteryStatusData BatteryStatus = null;
	public static long[] DiskStatus = null;
	
	// last detection area in orientation-dependant location (portrait or landscape)
	public static Rect DetectionAreaOrient = new Rect(1, 1, 1, 1);
	/**
	 * Both orientation-dependent areas start as the same zero-size Rect as DetectionArea (left,
	 * top, right and bottom all 1). Rect.isEmpty() returns true for them until a real area is set.
	 */
	public static Rect DetectionAreaOrientPort = new Rect(1, 1, 1, 1);
	
	// common bitmap options (to speed up the process)
	public static BitmapFactory.Options gBitmapOptions = new BitmapFactory.Options();
	
	public static boolean gUseAdvancedSettings = false;
	
	public static float FilterThreshold = 20.0f;
	public static float Brightness = 100.0f;
	public static float Contrast = 100.0f;
	public static int Sensitivity = 50;
	
	public static boolean gImageChanged = false;
	
	public static long LastSaveTime = 0;
	
	public static String gVideoFilePath;
	
	public static int gDesiredScaledWidth = 160;
	public static float gDetectionBitmapRatio = 1.0f;
	public static int gPreviewWidthScaled = 0;
	public static int gPreviewHeightScaled = 0;
	
    /**
     * 3 is the value of FLASH_AUTO, declared further down, so the default flash setting is auto.
     */
    public static int FlashMode = 3;
    
    public static String VideoSize = "640x480";
    public static String PhotoSize = "640x480";
    
	/**
	 * These context, activity and preference references are null until assigned. Anything that
	 * runs before that point must not use them.
	 */
	public static SharedPreferences gPreferences = null;
	public static Context gContext = null;
	public static Activity gActivity = null;
	public static CommandHandler.CommandEvents gCommandEvents;
	
	// preference settings
	public static boolean PrefNotifyEmail = false;
	/**
	 * Each Pref field is a working copy of a stored preference. Where a Default constant exists
	 * below, the field starts at the same value as that constant.
	 */
	public static boolean PrefNotifyDropbox = false;
	public static boolean PrefNotifyTimelapse = false;
	public static boolean PrefAttachImage = false;
	public static boolean PrefNotifyDrive = false;
	public static boolean PrefNotifyDriveVideo = false;
	public static String PrefDetectionArea = "1,1,1,1";
	public static int PrefNotificationInterval = 600;
	public static String PrefEmailAddress = "";
	public static String PrefPassword = "";
	public static String PrefRecipients = "";
	/**
	 * Outgoing mail server for the notification email; SSL false means plain SMTP with STARTTLS
	 * when the server offers it.
	 */
	public static String PrefSmtpHost = "smtp.gmail.com";
	/**
	 * Port and host are stored as strings, matching how they are kept in preferences. Code that
	 * needs a number must parse PrefSmtpPort.
	 */
	public static String PrefSmtpPort = "465";
	public static boolean PrefSmtpSsl = true;
	public static String PrefUserFolder = "";
	public static boolean PrefPlaySound = false;
	public static boolean PrefAppAutoStart = false;
	public static String PrefAppAutoStartBegin = "00:01";
	public static String PrefAppAutoStartEnd = "23:59";
	public static boolean AppAutoStartTimerInRange = false;
	public static boolean PrefTimelapseAutoCamera = true;
	
	/**
	 * Camera sizes are "widthxheight" strings, such as "640x480". Splitting on 'x' gives the width
	 * and height.
	 */
	public static String PrefPictureSize = "640x480";
	public static String PrefPreviewSize = "352x288";
	public static String PrefJpegQuality = "95";
	public static String PrefVideoSize = "352x288";
	public static String PrefVideoDuration = "15";
	public static String PrefTimelapseInterval = "10";
	public static String PrefFlashMode = "auto";
	public static String PrefFocusMode = "auto";
	public static String PrefTriggerMode = "motion-detection";
	public static String PrefTriggerOutput = "preview";
	public static String PrefTriggerSelftimer = "10";
	public static String PrefTriggerSensitivity = "medium";
	
	/**
	 * These final defaults mirror the starting values of the Pref fields above. A changed setting
	 * can be put back to them, and they can be passed as fallbacks when reading SharedPreferences.
	 */
	public static final String PrefJpegQualityDefault = "95";
	public static final String PrefPreviewSizeDefault = "352x288";
	public static final String PrefPictureSizeDefault = "640x480";
	public static final String PrefVideoSizeDefault = "352x288";
	public static final String PrefVideoDurationDefault = "15";
	public static final String PrefTimelapseIntervalDefault = "10";
	public static final String PrefFocusModeDefault = "auto";
	public static final String PrefFlashModeDefault = "auto";
	public static final String PrefTriggerModeDefault = "motion-detection";
	public static final String PrefTriggerOutputDefault = "preview";
	public static final String PrefTriggerSelftimerDefault = "10";
	public static final String PrefTriggerSensitivityDefault = "medium";
	public static final String PrefSmtpHostDefault = "smtp.gmail.com";
	public static final String PrefSmtpPortDefault = "465";
	public static final boolean PrefSmtpSslDefault = true;
	
	// preference keys
	public static final String PREF_APP_AUTO_START_BEGIN_KEY = "pref_app_auto_start_begin_key";
	/**
	 * These strings are the SharedPreferences keys. Changing one makes values saved under the old
	 * key unreachable, so each key must stay exactly as written.
	 */
	public static final String PREF_APP_AUTO_START_END_KEY = "pref_app_auto_start_end_key";
	public static final String PREF_APP_AUTO_START_KEY = "pref_app_auto_start_key";
	public static final String PREF_CAMERA_FLASH_MODE_KEY = "pref_camera_flashmode_key";
	public static final String PREF_CAMERA_FOCUS_MODE_KEY = "pref_camera_focusmode_key";
	public static final String PREF_DETECTION_AREA_KEY = "pref_detection_area_key";
	public static final String PREF_JPEG_QUALITY_KEY = "pref_camera_jpegquality_key";
	public static final String PREF_NOTIFICATION_ATTACH_IMAGE_KEY = "pref_notification_attach_image_key";
	public static final String PREF_NOTIFICATION_DRIVE_KEY = "pref_notification_drive_key";
	public static final String PREF_NOTIFICATION_DRIVE_VIDEO_KEY = "pref_notification_drive_video_key";
	public static final String PREF_NOTIFICATION_DROPBOX_KEY = "pref_notification_dropbox_key";
	public static final String PREF_NOTIFICATION_EMAIL_ADDRESS_KEY = "pref_notification_eamil_address_key";
	public static final String PREF_NOTIFICATION_EMAIL_KEY = "pref_notification_email_key";
	public static final String PREF_NOTIFICATION_INTERVAL_KEY = "pref_notification_interval_key";
	public static final String PREF_NOTIFICATION_PASSWORD_KEY = "pref_notification_password_key";
	public static final String PREF_NOTIFICATION_RECIPIENTS_KEY = "pref_notification_recipients_key";
	public static final String PREF_NOTIFICATION_SMTP_HOST_KEY = "pref_notification_smtp_host_key";
	public static final String PREF_NOTIFICATION_SMTP_PORT_KEY = "pref_notification_smtp_port_key";
	public static final String PREF_NOTIFICATION_SMTP_SSL_KEY = "pref_notification_smtp_ssl_key";
	public static final String PREF_NOTIFICATION_TIMELAPSE_KEY = "pref_notification_timelapse_key";
	public static final String PREF_PICTURE_SIZE_KEY = "pref_camera_picturesize_key";
	public static final String PREF_PLAY_SOUND_KEY = "pref_record_sound_play_key";
	public static final String PREF_PREVIEW_SIZE_KEY = "pref_camera_previewsize_key";
	public static final String PREF_TIMELAPSE_AUTO_CAMERA_KEY = "pref_timelapse_auto_camera_key";
	public static final String PREF_TIME_LAPSE_INTERVAL_KEY = "pref_trigger_timelapse_interval_key";
	public static final String PREF_TRIGGER_MODE_KEY = "pref_trigger_mode_key";
	public static final String PREF_TRIGGER_OUTPUT_KEY = "pref_trigger_output_key";
	public static final String PREF_TRIGGER_SELFTIMER_KEY = "pref_trigger_selftimer_key";
	public static final String PREF_TRIGGER_SENSITIVITY_KEY = "pref_trigger_sensitivity_key";
	public static final String PREF_USER_FOLDER_KEY = "pref_user_folder_key";
	public static final String PREF_VIDEO_DURATION_KEY = "pref_camera_videoduration_key";
	public static final String PREF_VIDEO_SIZE_KEY = "pref_camera_videosize_key";
	
	/**
	 * The camera entries use the names found in the legacy Camera.Parameters key=value settings.
	 * The three show_ad names are separate keys that are not camera settings.
	 */
	public static final String PARM_PICTURE_SIZE = "picture-size";
	public static final String PARM_ROTATION = "rotation";
	public static final String PARM_JPEG_QUALITY = "jpeg-quality";
	public static final String PARM_GPS_LATITUDE = "gps-latitude";
	public static final String PARM_GPS_LONGITUDE = "gps-longitude";
	public static final String PARM_GPS_ALTITUDE = "gps-altitude";
	public static final String PARM_GPS_TIMESTAMP = "gps-timestamp";
	public static final String PARM_SHOW_AD = "show_ad";
	public static final String PARM_SHOW_AD_FROM_PRO = "show_ad_from_pro";
	public static final String PARM_SHOW_AD_TIME = "show_ad_time";

	
	/**
	 * Each name is a lookup key for a list of values the camera supports, read from its parameter
	 * settings.
	 */
	public static final String SUPPORTED_PREVIEW_SIZE = "preview-size-values";
	public static final String SUPPORTED_ZOOM = "zoom-values";
	public static final String SUPPORTED_PICTURE_SIZE = "picture-size-values";
	public static final String SUPPORTED_VIDEO_SIZE = "video-size-values";
	public static final String SUPPORTED_FOCUSMODE = "focus-mode-values";
	public static final String SUPPORTED_FLASHMODE = "flash-mode-values";
	
	/**
	 * These camera fields stay null until a camera's parameters are read, so readers must check
	 * for null first.
	 */
	public static Camera.Parameters gCameraParameters = null;
	
	public static List<Camera.Size> gVideoSizes = null;
	public static List<Camera.Size> gPhotoSizes = null;
	
	public static ArrayList<Camera.Size> gPreviewSizes = null;
	
	public static List<String> gFocusModes = null;
	public static List<String> gFlashModes = null;
	
	/**
	 * The two ids start as 1 for the front camera and 0 for the rear one. CameraId above also
	 * starts at 0, which is the rear camera.
	 */
	public static int FrontCameraId = 1;
	public static int RearCameraId = 0;
	public static boolean FrontCameraOnly = false;
	public static boolean ImageFlip = false;
	public static boolean ImageFlipFrontCam = true;
	
	public static int CameraRotation = 0;
	
	// constants for AppMode2
	public static final int APP_MODE_NORMAL = 0x0000;
	/**
	 * App_MODE_CAMERA is 0x0001 and APP_MODE_REMOTE is 0x0002. Being separate bits, both can be
	 * set in AppMode2 at once, while APP_MODE_NORMAL (0) means neither is set.
	 */
	public static final int APP_MODE_REMOTE = 0x0002;
	public static final int App_MODE_CAMERA = 0x0001;
	
	public static int AppMode2 = APP_MODE_NORMAL;
	
	public static int gFullScreenAdRequest = 0;

	public static long gFullScreenAdTime = -1;
	
	public static boolean gOnTopCamEnable = true;
	
	public static boolean gSoundTriggerEnabled = false;
	
	/**
	 * The service status constants are single bits, so a running state and a visibility state can
	 * be ORed together. gOnTopServiceStatus starts with only the STOPPED bit set.
	 */
	public static final int ON_TOP_SERVICE_STARTED = 0x0001;
	public static final int ON_TOP_SERVICE_STOPPED = 0x0002;
	public static final int ON_TOP_SERVICE_SHOWN = 0x0004;
	public static final int ON_TOP_SERVICE_HIDDEN = 0x0008;
	
	public static int gOnTopServiceStatus = ON_TOP_SERVICE_STOPPED;
	
	public static int FrameBurstMode = 0;
	/**
	 * The blackout values are 0 and 1. FrameBurstMode starts at 0, the same number as
	 * BLACKOUT_MODE_OFF.
	 */
	public static final int BLACKOUT_MODE_OFF = 0;
	public static final int BLACKOUT_MODE_ON = 1;
	
	/**
	 * Email send results use 0 for failure and 1 for success.
	 */
	public static final int Email_Send_Fail = 0;
	public static final int Email_Send_Success = 1;
	
	public static int TriggerMode = MODE_MOTION;
	
	// delay before action occurs
	public static int SavePostDelay = 2000;
	
	// length of video recording
	public static int VideoRecordSeconds = V_DURATION_15;
	
	/**
	 * VideoCount starts at 0 and is only changed by code outside this class.
	 */
	public static int VideoCount = 0;
	
	public static boolean ShowAdView = true;
	public static long ShowAdCheckTime = -1;
	
	public static boolean ShowAdFromPro = false;
	
	// actions id for ad view
	public static final int AdActionNone = -1;
	/**
	 * AdAction starts at AdActionNone (-1). That value lies outside the positive range 1 to 14
	 * used by the named actions, so it cannot be confused with any of them.
	 */
	public static final int AdActionMain = 1;
	public static final int AdActionCameraOverlay = 2;
	public static final int AdActionOnTop = 3;
	public static final int AdActionObd = 4;
	public static final int AdActionPlay = 5;
	public static final int AdActionFileExplorer = 6;
	public static final int AdActionImagesToVideo = 7;
	public static final int AdActionImagesFromVideo = 8;
	public static final int AdActionSettings = 9;
	public static final int AdActionBilling = 10;
	public static final int AdActionNotificationSettings = 11;
	public static final int AdActionTools = 12;
	public static final int AdActionRemote = 13;
	public static final int AdActionFolderSetting = 14;
	
	
	public static int AdAction = AdActionNone;
	
	/**
	 * AppStatus starts with no status bits set, so any masked test against it is false until bits
	 * are added.
	 */
	public static int AppStatus = APP_STATUS_NONE;
	
	/**
	 * The sound pool stays null and its ids stay at -1 until sound loading code runs. The
	 * MediaPlayer, by contrast, is created as soon as the class loads.
	 */
	public static SoundPool TriggerSoundPool = null;
    public static int SoundPoolId = -1;
    public static int TriggerSoundPlayId = -1;
    public static MediaPlayer TriggerSoundPlayer = new MediaPlayer();

    public static Bitmap RotateImage = null;
    public static  Bitmap RotateImage2 = null;
    
	/**
	 * FLASH_AUTO (3) matches the default of FlashMode above.
	 */
	public static final int FLASH_ON = 1;
	public static final int FLASH_OFF = 2;
	public static final int FLASH_AUTO = 3;
	
	/**
	 * Lists the entries a general file browser shows. It keeps any directory, plus files whose
	 * lower-cased name ends in one of the listed extensions. For example, "Photo.JPG" is accepted
	 * as "photo.jpg", and "backup.tar.gz" is accepted through ".gz".
	 */
	public static FileFilter FileListFilter = new FileFilter() {
		
		@Override
		public boolean accept(File file) {
			boolean result = false;
			
			try{
				// A path that does not exist is rejected here, so result stays false.
				if (file.exists()){
					// The name is lower-cased before the suffix checks, so extensions match
					// regardless of case.
					String path = file.getName().toLowerCase();
					
					// Only the end of the name is tested. "notes.text" is rejected, while a file
					// named just ".txt" is accepted.
					boolean filter = 
							path.endsWith(".jpg") || path.endsWith(".png") || path.endsWith(".gif") ||
							path.endsWith(".dng") || path.endsWith(".mp4") || path.endsWith(".mp3") ||
							path.endsWith(".mov") || path.endsWith(".avi") || path.endsWith(".wmv") ||
							path.endsWith(".gps") || path.endsWith(".gpx") || path.endsWith(".pdf") ||
							path.endsWith(".txt") || path.endsWith(".htm") || path.endsWith(".html") ||
							path.endsWith(".rtf") || path.endsWith(".doc") || path.endsWith(".xml") ||
							path.endsWith(".csv") || path.endsWith(".docx")|| path.endsWith(".apk")||
							path.endsWith(".xls") || path.endsWith(".xlsx") || path.endsWith(".zip")||
							path.endsWith(".gz") || path.endsWith(".7z") || path.endsWith(".rz")||
							path.endsWith(".rar") || path.endsWith(".tar");
							
					// Directories pass even without a matching extension, so the browser can still
					// move into subfolders.
					if (filter || file.isDirectory()){
						result = true;
					}
				}
			}
			catch(Exception ex){
				// Any exception, such as a SecurityException from exists(), is printed and the
				// entry is rejected instead of the exception reaching the caller.
				ex.printStackTrace();
			}
			
			return result;
		}
	};

	/**
	 * Keeps directories and .mp4 files only, checked case-insensitively. Like the other filters,
	 * it rejects a path that does not exist.
	 */
	public static FileFilter VideoFileListFilter = new FileFilter() {
		
		@Override
		public boolean accept(File file) {
			boolean result = false;
			
			try{
				if (file.exists()){
					String path = file.getName().toLowerCase();
					
					if (path.endsWith(".mp4") || file.isDirectory()){
						result = true;
					}
				}
			}
			catch(Exception ex){
				ex.printStackTrace();
			}
			
			return result;
		}
	};

	/**
	 * Keeps directories and files ending in .gps or .mp4, checked case-insensitively. Video files
	 * are listed alongside GPS files.
	 */
	public static FileFilter GpsFileListFilter = new FileFilter() {
		
		@Override
		public boolean accept(File file) {
			boolean result = false;
			
			try{
				if (file.exists()){
					String path = file.getName().toLowerCase();
					
					if (path.endsWith(".gps") || path.endsWith(".mp4") || file.isDirectory()){
						result = true;
					}
				}
			}
			catch(Exception ex){
				ex.printStackTrace();
			}
			
			return result;
		}
	};
	
	/**
	 * Keeps directories plus .jpg, .png and .dng files. It differs from ImageListFilter below only
	 * in also accepting .dng.
	 */
	public static FileFilter ImageFileListFilter = new FileFilter() {
		
		@Override
		public boolean accept(File file) {
			boolean result = false;
			
			try{
				if (file.exists()){
					String path = file.getName().toLowerCase();
					
					if (path.endsWith(".jpg") || path.endsWith(".png") || path.endsWith(".dng") || file.isDirectory()){
						result = true;
					}
				}
			}
			catch(Exception ex){
				ex.printStackTrace();
			}
			
			return result;
		}
	};

    /**
     * No exists() check is needed here, because isDirectory() already returns false for a path
     * that does not exist.
     */
    public static FileFilter DirectoryListFilter = new FileFilter() {
		
		@Override
		public boolean accept(File file) {
			return file.isDirectory();
		}
	};
	
    /**
     * Keeps regular files of any type and drops directories. A listing made with this filter does
     * not include subfolders.
     */
    public static FileFilter FileListFilter_AllFiles = new FileFilter() {
		
		@Override
		public boolean accept(File file) {
			return file.isFile();
		}
	};

	/**
	 * Keeps directories plus .jpg and .png files only, so .dng and .gif images are left out.
	 */
	public static FileFilter ImageListFilter = new FileFilter() {
		
		@Override
		public boolean accept(File file) {
			boolean result = false;
			
			try{
				if (file.exists()){
					String path = file.getName().toLowerCase();
					
					if (path.endsWith(".jpg") || path.endsWith(".png") || file.isDirectory()){
						result = true;
					}
				}
			}
			catch(Exception ex){
				ex.printStackTrace();
			}
			
			return result;
		}
	};
    
	/**
	 * Same rule as VideoFileListFilter: directories and .mp4 files are kept, and anything that
	 * does not exist is dropped.
	 */
	public static FileFilter VideoListFilter = new FileFilter() {
		
		@Override
		public boolean accept(File file) {
			boolean result = false;
			
			try{
				if (file.exists()){
					String path = file.getName().toLowerCase();
					
					if (path.endsWith(".mp4") || file.isDirectory()){
						result = true;
					}
				}
			}
			catch(Exception ex){
				ex.printStackTrace();
			}
			
			return result;
		}
	};
    
	/**
	 * Keeps only .gif files and, unlike the other list filters, rejects directories. A listing
	 * made with it therefore cannot be used to move into subfolders.
	 */
	public static FileFilter ImageListFilterGif = new FileFilter() {
		
		@Override
		public boolean accept(File file) {
			boolean result = false;
			
			try{
				if (file.exists()){
					String path = file.getName().toLowerCase();
					
					// The suffix test runs before the directory test, so an entry is accepted
					// whenever its name ends in .gif.
					if (path.endsWith(".gif")){
						result = true;
					}
					else if (file.isDirectory()){
						// Sets the same false value the result already holds, so directories stay
						// excluded.
						result = false;
					}
				}
			}
			catch(Exception ex){
				ex.printStackTrace();
			}
			
			return result;
		}
	};
    
    /**
     * Only calls the superclass. No static field is set up here.
     */
    @Override
    public void onCreate(){
        super.onCreate();
    	
    }
    
    private AppShared(){}

    /**
     * Creates the instance through the private constructor the first time it is called, then
     * returns that same object on later calls.
     */
    public static AppShared getInstance(){
    	
    	if (INSTANCE == null){
    		INSTANCE = new AppShared();
    	}
    	
    	return INSTANCE;
    }
    
	/**
	 * Returns the one shared gBitmapOptions object, so every caller gets and changes the same
	 * settings. If gBitmapOptions was set to null, it is first replaced with a new Options.
	 */
	public static BitmapFactory.Options GetCommonBitmapOptions(int sampleSize){
		
		if (gBitmapOptions == null){
			
			gBitmapOptions = new BitmapFactory.Options();
		}
		
		// if sampleSize is 2 then reduce pixels by 4 (divide by 2 on height and width)
		if (sampleSize > 0){
			// A sampleSize of 0 or less leaves the previous value in place. For example, calling
			// with 4 and then with 0 still returns inSampleSize 4, because the shared object is
			// never reset.
			gBitmapOptions.inSampleSize = sampleSize;
		}
		
		gBitmapOptions.inDither = false;
		gBitmapOptions.inPurgeable = true;
		gBitmapOptions.inInputShareable = true;
		// A new 32 * 1024 = 32,768-byte decode buffer is made on every call. It replaces the
		// previous one on the shared object.
		gBitmapOptions.inTempStorage = new byte[32 * 1024];
		
		return gBitmapOptions;
	}
	
	/**
	 * Unlike GetCommonBitmapOptions, this builds a new Options on each call. Settings here cannot
	 * leak between callers, and decodes running at the same time do not share one options object.
	 */
	public static BitmapFactory.Options GetNewBitmapOptions(int sampleSize){
		
		BitmapFactory.Options bitmapOptions = new BitmapFactory.Options();
		
		// if sampleSize is 2 then reduce pixels by 4 (divide by 2 on height and width)
		if (sampleSize > 0){
			// With sampleSize 0 or less, inSampleSize keeps its default. BitmapFactory treats
			// values of 1 or less as no subsampling, so the image decodes at full size.
			bitmapOptions.inSampleSize = sampleSize;
		}
		
		bitmapOptions.inDither = false;
		bitmapOptions.inPurgeable = true;
		bitmapOptions.inInputShareable = true;
		bitmapOptions.inTempStorage = new byte[32 * 1024];
		
		return bitmapOptions;
	}
    
	/**
	 * The version name starts empty and only holds a real value after code outside this class
	 * assigns it.
	 */
	public static String AppVersionName = "";
}
