/*
 * Runs the camera trigger screen: a full-screen preview with a drawer that starts and stops
 * motion, sound and time-lapse sessions and reports them to wearables, Drive and Dropbox. Most
 * state is static or lives in AppShared, so the static methods work only after onCreate and
 * onStart have set mActivity and the handlers. A MESSAGE_PREVIEW_UPDATE sent to
 * PreviewImageHandler builds a gray detection bitmap and then posts MESSAGE_PREVIEW_OVERLAY, so
 * ProcessDetection compares it with the previous frame. Messages to DetectionProcessHandler drive
 * AppShared.ProcessingStatus from pre-delay to active detection and back to MESSAGE_PROCESS_NONE.
 */
package com.velleren.cameratrigger;

import android.animation.Animator;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.Camera;
import android.hardware.SensorManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.os.StrictMode;
import android.support.design.widget.Snackbar;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.util.Log;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.OrientationEventListener;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.velleren.cameratrigger.appx.FileManager;
import com.velleren.cameratrigger.appx.MainServices;
import com.velleren.cameratrigger.appx.Shared;
import com.velleren.cameratrigger.appx.interfaces.IStatusEvents;
import com.velleren.cameratrigger.soundprocess.AudioMeterView;
import com.velleren.cameratrigger.util.SystemUiHider;
import com.dropbox.client2.DropboxAPI;
import com.dropbox.client2.android.AndroidAuthSession;
import com.dropbox.client2.session.TokenPair;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Scope;
import com.google.android.gms.drive.Drive;
import com.google.android.gms.drive.DriveApi;
import com.google.android.gms.drive.DriveFolder;
import com.google.android.gms.drive.Metadata;
import com.google.android.gms.drive.MetadataBuffer;
import com.google.android.gms.plus.Plus;
import com.google.android.gms.wearable.MessageApi;
import com.google.android.gms.wearable.Node;
import com.google.android.gms.wearable.NodeApi;
import com.google.android.gms.wearable.Wearable;
import net.iharder.Base64;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;

/**
 * Implements the node listener and both connection callbacks for the wearable client. It also
 * implements AudioMeterView.SoundLevel, so the audio meter reports level overflows through
 * LevelOverflow and sound can trigger a session the same way motion does.
 */
@SuppressLint({"NewApi", "DefaultLocale"})
@TargetApi(Build.VERSION_CODES.KITKAT)
public class AppMain extends FragmentActivity implements NodeApi.NodeListener,
        GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener,
        AudioMeterView.SoundLevel {

    // AUTO_HIDE is fixed true, so every touch that passes through mDelayHideTouchListener restarts
    // the system UI hide timer with the 2000 ms delay below.
    private static final boolean AUTO_HIDE = true;
    private static final int AUTO_HIDE_DELAY_MILLIS = 2000;
    private static final int PopupDuration = 5000;
    private static final boolean TOGGLE_ON_CLICK = true;

    // Static references to the current activity, set in onCreate. The static methods below call
    // runOnUiThread, findViewById and Toast through them, so they can run only after onCreate.
    static Context mContext;
    static Activity mActivity;
    static View mAppView;
    static LinearLayout layoutMain;
    // Immersive full-screen flags. onCreate ORs in the layout flags and, on API 19 and later, the
    // sticky immersive flag, and the same value is reapplied on focus gain and whenever the system
    // bars reappear. Because the field is static and only ever ORed, repeated onCreate calls leave
    // the value unchanged after the first.
    private static int HIDER_FLAGS = View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN;
    public static View decorView = null;
    private static int fullscreenAdViewed = 0;
    public static FrameLayout layoutPreview;
    static RelativeLayout layoutAdvSettings;
    private static Preview mPreview;
    private static AreaDetectorView mDetector;
    private static FrameLayout layoutDetectorArea;
    private static ImageButton btnChangeCamera;
    private static Button btnAdvSettings;
    public static LinearLayout layoutBlackout;
    public static ImageButton btnCloseBlackout;
    private static ImageButton buttonSingle;
    private static ImageButton buttonNonStop;
    private static ImageButton buttonTimelapse;
    // 0 means the blackout overlay is off and 1 means BlackoutRunnable has switched it on;
    // releaseBlackoutMode puts it back to 0.
    private static int mBlackoutMode = 0;
    private static PopupWindow myPopup;
    private static TextView txtSaveCount;
    private static TextView txtDiskAvailable;
    private static TextView txtBatteryPercent;
    private static ImageButton imgProcessing;
    private static TextView txtProcessing;
    private static ImageView imgDetectionGray;
    private static ImageView mImageViewBattery;
    private static Dialog dialogAdvSettings = null;
    private static GoogleApiClient googleClient;
    public static GoogleApiClient googleClientDrive;
    public static Handler DetectionProcessHandler = null;
    private static LinearLayout layoutBlackoutPop = null;
    private static ImageView mImageMic;
    private static AudioMeterView mAudioMeterView;
    private static Dialog dialogProcessing = null;
    private static HandlerThread mPreviewImageHandlerThread;
    // Created with the looper of the thread that loads the class. BlackoutRunnable runs there to
    // turn on the overlay, and releaseBlackoutMode removes any run that is still pending.
    private static Handler BlackoutHandler = new Handler();
    private static Runnable BlackoutRunnable = new Runnable() {
        @Override
        public void run() {
            mBlackoutMode = 1;
            layoutBlackout.setVisibility(View.VISIBLE);
        }
    };
    private static UtilNotification.NotificationUploadEvents mNotificationEvents = null;
    // Dropbox session. onStart builds it from the stored keys, and onResume and HandleDropboxLogin
    // replace it with the session held by AppShared.DropboxApi.
    public static AndroidAuthSession mSession;
    // Created once by SetOrientationEventListener and set to null by
    // ReleaseOrientationEventListener, so whether it is null tells whether orientation updates are
    // wired.
    public static OrientationEventListener mOrientationEventListener;

    private static String CaptureMode = "scr";
    // Static handler built at class load on that thread's looper. Unlike PreviewImageHandler, it
    // runs UpdatePreviewImage and ProcessDetection directly instead of going through
    // runOnUiThread.
    public static final Handler PreviewImageHandler2 = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case AppShared.MESSAGE_PREVIEW_UPDATE:
                    UpdatePreviewImage();
                    break;
                case AppShared.MESSAGE_PREVIEW_OVERLAY:
                    ProcessDetection();
                    break;
            }
        }
    };
    // While true, each newly built gray detection bitmap is shown in imgDetectionGray as soon as
    // it is built.
    private static boolean DEBUG = true;
    // Set at the start of CreateDetectionBitmaps and cleared in its finally block.
    // RunCreateDetectionBitmaps drops incoming frames while it is true.
    public static boolean CreateDetectionBitmapRunning = false;
    public static Handler CreateDetectionBitmapHandler = null;
    public static Runnable CreateDetectionBitmapRunnable = null;
    // Semi-transparent orange: an alpha of 150 out of 255 is about 59 percent opacity.
    public static int OverlayColor = Color.argb(150, 255, 66, 0);
    // Handler on the background PreviewImageHandlerThread. initPreviewImageHandler builds it when
    // onStart finds it null, and keeps it across later starts.
    public static Handler PreviewImageHandler = null;
    // Main-thread handler for wear events. InitWearHandler rebuilds it on every onStart and
    // onConnected, replacing the earlier instance.
    public static Handler WearHandler = null;
    private static Resources mRes;
    // REQUEST_RESOLVE_ERROR and REQUEST_RESOLVE_ERROR_PLAY_SERVICE share the value 1000, so
    // results from the Play services error dialog and from the wear connection resolution both
    // reach the same case in onActivityResult. REQUEST_CODE_RESOLUTION, 3, is the Drive sign-in
    // request.
    private final static int REQUEST_RESOLVE_ERROR = 1000;
    private static final int REQUEST_CODE_RESOLUTION = 3;
    private static final int REQUEST_RESOLVE_ERROR_PLAY_SERVICE = 1000;
    private static final int SERVICE_VERSION_UPDATE_REQUIRED = 2;
    private static Collection<String> wearNodes;
    // The last image sent to the watch: either gPreviewImage itself or a smaller copy made by
    // ScaleImageForWear.
    public static Bitmap PreviewImageWear;
    // Raw JPEG bytes of the last image sent. Their length, not the Base64 length, goes into the
    // DATASTART header.
    public static byte[] wearData;
    public static Handler hideMessageHandler = new Handler();
    public static Runnable hideMessageRunnable = new Runnable() {
        @Override
        public void run() {
        }
    };

    // Time of the last completed status send, written by the send thread started in
    // WearSendDataRunnable.
    private static long WearDataLastSent = System.currentTimeMillis();
    // True while a status send thread is running. It is set before the thread starts and cleared
    // when that thread ends or when the connected bit is found off.
    private static boolean WearDataSendProgressing = false;
    private static Handler WearSendDataHandler = null;
    private static Runnable WearSendDataRunnable = null;
    // Time of day on a 24-hour clock with seconds, for example 14:05:09, used for TriggerData
    // times and log lines.
    public static SimpleDateFormat formatDate = new SimpleDateFormat("HH:mm:ss");
    // A single shared status object; GetWearTriggerData overwrites its fields before each send
    // instead of creating a new one.
    public static TriggerData WearTriggerData = new TriggerData();

    // ADS PROPERTIES
    private InterstitialAd fullscreenAd;
    private AdService.BannerFragment adFragment;
    private LinearLayout adLayout;
    private View myAdView;

    // DRAWER VIEW
    private DrawerLayout mDrawerLayout;
    private ListView mDrawerList;
    // Backing list for mDrawerList. Entries are changed in place, and
    // myDrawerAdapter.notifyDataSetChanged redraws them afterwards.
    private ArrayList<MyDrawerItem> myDrawerItems;
    private MyDrawerAdapter myDrawerAdapter;
    private ActionBarDrawerToggle mDrawerToggle;

    private SystemUiHider mSystemUiHider;
    // onTouchListener is used to delay hiding the system UI banner
    View.OnTouchListener mDelayHideTouchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View view, MotionEvent motionEvent) {
            if (AUTO_HIDE) {
                delayedHide(AUTO_HIDE_DELAY_MILLIS);
            }
            // Returning false leaves the touch unconsumed, so the touched view still handles it
            // after the hide timer restarts.
            return false;
        }
    };
    // Hides the system UI when posted
    Handler mHideHandler = new Handler();
    Runnable mHideRunnable = new Runnable() {
        @Override
        public void run() {
            mSystemUiHider.hide();
        }
    };

    // DismissPopup and dismissPopupListener both dismiss myPopup and then drop myPopupHandler, so
    // after either one runs the handler reference is null.
    private DismissPopup myDismissPopup = new DismissPopup();
    private Handler myPopupHandler = new Handler();
    private View.OnClickListener dismissPopupListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (myPopup != null) {
                myPopup.dismiss();
            }
            if (myPopupHandler != null) {
                myPopupHandler = null;
            }
        }
    };
    // Set while a Play services resolution activity is open, so onConnectionFailed does not start
    // a second one. onActivityResult clears it for request 1000.
    private boolean mResolvingError = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // requestWindowFeature has to run before any content is set. Here it also runs before
        // super.onCreate, so the title bar is gone before the layout is inflated.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        super.onCreate(savedInstanceState);

        AppShared.gResources = getResources();
        mRes = getResources();
        setContentView(R.layout.activity_app_main);

        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.GINGERBREAD) {
            // Permits every operation under StrictMode on this thread, so disk and network calls
            // on the main thread are not flagged on API levels above Gingerbread.
            StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
            StrictMode.setThreadPolicy(policy);
        }

        // Starts with no mode, the on-top camera off and MESSAGE_PROCESS_NONE. StartDetection
        // requires MESSAGE_PROCESS_NONE before it accepts a session.
        AppShared.AppMode = AppShared.APPMODE_NONE;
        AppShared.gOnTopCamEnable = false;
        AppShared.ProcessingStatus = AppShared.MESSAGE_PROCESS_NONE;

        decorView = getWindow().getDecorView();
        mContext = this;
        mActivity = this;

        // Publishes this activity, its resources and the default display into AppShared before the
        // UtilGeneralHelper calls that follow.
        AppShared.gActivity = this;
        AppShared.gContext = this;
        AppShared.gResources = getResources();
        mRes = getResources();
        AppShared.gDisplay = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        AppShared.display = AppShared.gDisplay;

        layoutMain = (LinearLayout) findViewById(R.id.layoutMain);
        mAppView = layoutMain;

        // Preferences load before the views are wired, so PrefNotifyDrive, PrefTriggerMode and the
        // other AppShared values read later in onCreate and by the button handlers are current.
        UtilGeneralHelper.LoadPreferenceSetting(this);
        UtilGeneralHelper.CheckAndCreateAppFolders();
        UtilGeneralHelper.LoadDeviceRotation(AppShared.gActivity);
        UtilGeneralHelper.LoadDisplayWidthHeight(this);
        //
        AppShared.gRootFolder = AppShared.RootFolder;
        AppShared.FileViewPrevious = AppShared.FileViewPrevious_Main;

        //
        imgDetectionGray = (ImageView) findViewById(R.id.imageViewDetectionGray);
        layoutPreview = (FrameLayout) findViewById(R.id.layoutCameraView);
        mDetector = (AreaDetectorView) findViewById(R.id.viewDetector);
        layoutDetectorArea = (FrameLayout) findViewById(R.id.layoutDetectArea);
        btnChangeCamera = (ImageButton) findViewById(R.id.btnChangeCamera);
        btnChangeCamera.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                HandleChangeCamera();
            }
        });

        layoutAdvSettings = (RelativeLayout) findViewById(R.id.layoutContent);
        // The advanced settings panel starts hidden. finish and the drawer callbacks use its
        // visibility to tell whether it is open.
        layoutAdvSettings.setVisibility(View.GONE);
        btnAdvSettings = (Button) findViewById(R.id.buttonAdvancedSettings);
        btnAdvSettings.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                HandleAdvancedSettingsClick();
            }
        });

        layoutBlackout = (LinearLayout) findViewById(R.id.layoutBlackout);
        btnCloseBlackout = (ImageButton) findViewById(R.id.btnCloseBlackout);
        btnCloseBlackout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                releaseBlackoutMode();
            }
        });
        layoutBlackout.setVisibility(View.GONE);

        buttonSingle = (ImageButton) findViewById(R.id.imageButtonSingle);
        buttonNonStop = (ImageButton) findViewById(R.id.imageButtonNonStop);
        buttonTimelapse = (ImageButton) findViewById(R.id.imageButtonTimelapse);

        // The toolbar buttons and drawer items 2, 3 and 4 call the same handlers, so both routes
        // set modes the same way.
        buttonSingle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                HandleSingleDetect();
            }
        });
        buttonNonStop.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                HandleContinuousDetect();
            }
        });
        buttonTimelapse.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                HandleTimelapse();
            }
        });

        // Launch command read from the intent extras, or 0 when there are no extras. A start from
        // the wear app and a normal launch take the same connection steps below.
        int openCommand = 0;
        Bundle bundle = this.getIntent().getExtras();
        if (bundle != null) {
            openCommand = bundle.getInt("com.velleren.cameratrigger.EXTRA_MESSAGE");
        }

        // The wearable client is used only from API 18. Any earlier client that is still connected
        // is disconnected before a new one, with this activity as its callbacks, takes its place
        // and connects.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            if (googleClient != null && googleClient.isConnected()) {
                googleClient.disconnect();
            }
            googleClient = new GoogleApiClient.Builder(this)
                    .addApi(Wearable.API)
                    .addConnectionCallbacks(this)
                    .addOnConnectionFailedListener(this)
                    .build();

            if (openCommand > 0 && openCommand == WearListenerService.ACTION_START_FROM_WEAR) {
                if (googleClient != null && googleClient.isConnected()) {
                    googleClient.disconnect();
                }
                googleClient.connect();
            } else {
                if (googleClient != null && googleClient.isConnected()) {
                    googleClient.disconnect();
                }
                googleClient.connect();
            }
        }

        // Builds and connects the Drive client only when Drive notification is enabled in the
        // preferences.
        if (AppShared.PrefNotifyDrive)
            prepareDriveGoogleClient();

        // SOUND METER
        mImageMic = (ImageView) this.findViewById(R.id.imageViewMic);
        mImageMic.setOnClickListener(soundMicImageClickListener);
        SetSoundMicImage();
        mAudioMeterView = (AudioMeterView) this.findViewById(R.id.viewAudioMeter);
        // InitLayout receives 32 and 208 passed through GetDisplayPixel, the value 50, and this
        // activity as the SoundLevel listener that receives LevelOverflow.
        mAudioMeterView.InitLayout(
                UtilGeneralHelper.GetDisplayPixel(mContext, 32),
                UtilGeneralHelper.GetDisplayPixel(mContext, 208),
                50, this);

        // SHOW BATTERY LEVEL
        mImageViewBattery = (ImageView) this.findViewById(R.id.imageViewBattery);

        // DRAWER
        mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        mDrawerList = (ListView) findViewById(R.id.navigation_drawer_main);
        mDrawerLayout.setDrawerShadow(R.drawable.drawer_shadow,
                GravityCompat.START);
        PrepareDrawerToggle();

        // The index noted beside each add is the list position that selectItem switches on and
        // that the get(9), get(11) and get(13) updates use, so inserting an item shifts all of
        // them.
        myDrawerItems = new ArrayList<MyDrawerItem>();
        // Position 0 is the app-name row with an image; selectItem has no case for it.
        myDrawerItems
                .add(new MyDrawerItem(R.drawable.btn_square_w1s_up_nb,
                        getString(R.string.app_name_uc)));

        // Rows built from a title alone are headers at positions 1, 6, 10, 12 and 14; they fall to
        // the default case in selectItem and do nothing.
        myDrawerItems.add(new MyDrawerItem(
                getString(R.string.title_drawer_header_start))); // 1

        myDrawerItems.add(new MyDrawerItem(
                getString(R.string.title_drawer_main_start_trigger),
                R.drawable.img_start_my_record));    // 2
        myDrawerItems.add(new MyDrawerItem(
                getString(R.string.title_drawer_main_start_non_stop),
                R.drawable.img_start_my_record_2));    // 3
        myDrawerItems.add(new MyDrawerItem(
                getString(R.string.title_drawer_main_timelapse),
                R.drawable.img_timelapse));    // 4
        myDrawerItems.add(new MyDrawerItem(
                getString(R.string.title_drawer_main_stop_trigger),
                R.drawable.img_stop));    // 5

        myDrawerItems.add(new MyDrawerItem(
                getString(R.string.title_drawer_header_settings))); // 6
        myDrawerItems.add(new MyDrawerItem(
                getString(R.string.title_drawer_main_notification_settings),
                R.drawable.img_alarms));    // 7
        myDrawerItems.add(new MyDrawerItem(
                getString(R.string.title_drawer_main_trigger_settings),
                R.drawable.img_start_settings));    // 8
        myDrawerItems.add(new MyDrawerItem(
                getString(R.string.title_drawer_ontop_flip),
                R.drawable.btn_rotate_image_up));    // 9

        myDrawerItems.add(new MyDrawerItem(
                getString(R.string.title_drawer_header_drive))); // 10
        myDrawerItems.add(new MyDrawerItem(
                getString(R.string.title_drawer_main_drive_login),
                R.drawable.drive_mono_button)); // 11

        myDrawerItems.add(new MyDrawerItem(
                getString(R.string.title_drawer_header_dropbox))); // 12
        myDrawerItems.add(new MyDrawerItem(
                getString(R.string.title_drawer_main_dropbox_login),
                R.drawable.img_dropbox)); // 13

        myDrawerItems.add(new MyDrawerItem(
                getString(R.string.title_drawer_header_options))); // 14
        myDrawerItems.add(new MyDrawerItem(
                getString(R.string.title_drawer_header_my_records),
                R.drawable.img_start_my_record)); // 15
        myDrawerItems.add(new MyDrawerItem(
                getString(R.string.title_drawer_main_file_explorer),
                R.drawable.img_file_explorer)); // 16

        myDrawerAdapter = new MyDrawerAdapter(AppShared.gContext,
                R.layout.layout_drawer_app_play_list_item2, myDrawerItems);

        mDrawerList.setAdapter(myDrawerAdapter);
        mDrawerList.setOnItemClickListener(new DrawerItemClickListener());

        // The camera preview is created last, once the preferences, folders and all views exist.
        initCamera();

        findViewById(R.id.fullscreen_content_controls);
        findViewById(R.id.fullscreen_content);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            // From API 11 this adds the stable and hide-navigation layout flags, from API 19
            // sticky immersive, and then applies the result at once.
            HIDER_FLAGS |= View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                    | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                    | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_FULLSCREEN;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                HIDER_FLAGS |= View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
            }
            decorView.setSystemUiVisibility(HIDER_FLAGS);
        }

        //
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            decorView.setOnSystemUiVisibilityChangeListener(new View.OnSystemUiVisibilityChangeListener() {
                @Override
                public void onSystemUiVisibilityChange(int visibility) {
                    // Re-apply the immersive flags once the system bars become visible again.
                    if ((visibility & View.SYSTEM_UI_FLAG_FULLSCREEN) == 0) {
                        decorView.setSystemUiVisibility(HIDER_FLAGS);
                    }
                }
            });
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
    }

    /**
     * Schedules hiding the system UI after the given delay, cancelling any
     * previously scheduled hide.
     */
    private void delayedHide(int delayMillis) {
        // Removing the pending hide first keeps at most one hide queued, so each touch pushes the
        // hide back by the full delay.
        mHideHandler.removeCallbacks(mHideRunnable);
        mHideHandler.postDelayed(mHideRunnable, delayMillis);
    }

    View.OnClickListener soundMicImageClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Each tap flips the sound trigger and refreshes the mic icon; while the trigger is
            // off, LevelOverflow ignores overflows.
            AppShared.gSoundTriggerEnabled = !AppShared.gSoundTriggerEnabled;
            SetSoundMicImage();
        }
    };

    // Called by AudioMeterView when the sound level crosses its limit. It uses the same start gate
    // as ProcessDetection: nothing triggers while time-lapse records, before DetectionStart, while
    // a trigger is already claimed, or when there is no session or only the pre-delay. Exceptions
    // are printed and dropped.
    @Override
    public void LevelOverflow(boolean isOverflow) {
        try {
            if (!AppShared.gSoundTriggerEnabled) return;

            if (isOverflow) {
                // The indicator turns red on any overflow while the sound trigger is on, even
                // during the pre-delay or a time-lapse, when no trigger follows.
                imgDetectionGray.setBackgroundColor(AppShared.gResources.getColor(R.color.redDD));
                if (AppShared.TimeLapseRecord) return;
                if (System.currentTimeMillis() < AppShared.DetectionStart) return;

                // Only a running session past its pre-delay can trigger. Example: a session with a
                // 5 s self-timer stays in MESSAGE_PROCESS_DETECTION_PREDELAY for those 5000 ms and
                // is also held back by DetectionStart.
                if (!AppShared.gDataProcessing && AppShared.ProcessingStatus != AppShared.MESSAGE_PROCESS_NONE && AppShared.ProcessingStatus != AppShared.MESSAGE_PROCESS_DETECTION_PREDELAY) {
                    // gDataProcessing claims the trigger, so later overflows and motion frames do
                    // nothing. In this class only InitDetectionProperties clears it, when a new
                    // session starts.
                    AppShared.gDataProcessing = true;
                    if (mAudioMeterView != null) {
                        // Metering stops first. The status then becomes DETECTED and
                        // Preview.DetectionResultHandler gets the same message a motion trigger
                        // sends, followed by the trigger sound.
                        mAudioMeterView.StopAudioMeterForVideoRecording();
                    }
                    AppShared.ProcessingStatus = AppShared.MESSAGE_PROCESS_DETECTION_DETECTED;
                    Preview.DetectionResultHandler.sendEmptyMessage(AppShared.MESSAGE_PROCESS_DETECTION_DETECTED);
                    UtilGeneralHelper.PlayTriggerSound2();
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    // Posts to the UI thread, so the icon can be refreshed from any thread. The flag is read when
    // the runnable runs, not when it is posted.
    private void SetSoundMicImage() {
        try {
            mActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (AppShared.gSoundTriggerEnabled) {
                        mImageMic.setImageResource(R.drawable.ic_action_mic);
                    } else {
                        mImageMic.setImageResource(R.drawable.ic_action_mic_muted);
                    }
                }
            });
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    // DRAWER FRAGMENT
    private class DrawerItemClickListener implements
            ListView.OnItemClickListener {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position,
                                long id) {
            selectItem(position);
        }
    }

    class DismissPopup implements Runnable {
        @Override
        public void run() {
            if (myPopup != null) {
                myPopup.dismiss();
            }
            if (myPopupHandler != null) {
                myPopupHandler = null;
            }
        }
    }

    // Closes the drawer and then maps the position to an action; headers and the app-name row have
    // no case and do nothing. Activities open with single-top and clear-top, so an instance
    // already in the task is brought forward instead of a second one being stacked.
    private void selectItem(int position) {
        if (mDrawerList != null) {
        }

        if (mDrawerLayout != null) {
            mDrawerLayout.closeDrawer(mDrawerList);
        }

        switch (position) {
            case 2:
                HandleSingleDetect();
                break;
            case 3:
                HandleContinuousDetect();
                break;
            case 4:
                HandleTimelapse();
                break;
            case 5:
                HandleStopDetection();
                break;
            case 7: {
                Intent _intent = new Intent(getApplicationContext(), AppNotificationSettings.class);
                _intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(_intent);
            }
            break;
            case 8: {
                Intent _intent = new Intent(getApplicationContext(), AppSettings.class);
                _intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(_intent);
            }
            break;
            case 9:
                ActionFlipImage();
                break;
            case 11:
                HandleDriveLogin();
                break;
            case 13:
                HandleDropboxLogin();
                break;
            case 15: {
                Intent _intent = new Intent(getApplicationContext(), AppPlay.class);
                _intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(_intent);
            }
            break;
            case 16: {
                Intent _intent = new Intent(getApplicationContext(), AppFileExplorer.class);
                _intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(_intent);
            }
            break;
            default:
                break;
        }
    }

    // Completes a Dropbox sign-in started by HandleDropboxLogin. It runs after onStart, which
    // creates AppShared.DropboxApi when it is null and Dropbox notification is on, so this block
    // depends on that earlier step.
    @Override
    public void onResume() {
        super.onResume();

        if (AppShared.PrefNotifyDropbox) {
            mSession = AppShared.DropboxApi.getSession();

            if (mSession.authenticationSuccessful()) {
                try {
                    // On success the token pair is saved through StoreDropboxKeys and drawer entry
                    // 13 switches to the logged-in label. An IllegalStateException from
                    // finishAuthentication resets the label to login instead.
                    mSession.finishAuthentication();

                    TokenPair tokens = mSession.getAccessTokenPair();
                    UtilGeneralHelper.StoreDropboxKeys(mContext, tokens.key, tokens.secret);
                    Toast.makeText(mContext, "Dropbox authentication finished.", Toast.LENGTH_LONG).show();
                    if (myDrawerAdapter != null) {
                        MyDrawerItem item = myDrawerItems.get(13);
                        item.setItemName(getString(R.string.title_drawer_main_dropbox_logged_in));
                        myDrawerAdapter.notifyDataSetChanged();
                    }
                } catch (IllegalStateException e) {
                    Toast.makeText(mContext, "Could not authenticate with Dropbox:" + e.getLocalizedMessage(), Toast.LENGTH_LONG).show();
                    if (myDrawerAdapter != null) {
                        MyDrawerItem item = myDrawerItems.get(13);
                        item.setItemName(getString(R.string.title_drawer_main_dropbox_login));
                        myDrawerAdapter.notifyDataSetChanged();
                    }
                }
            } else {
                Toast.makeText(mContext, "Could not authenticate with Dropbox...", Toast.LENGTH_LONG).show();
            }
        }
    }

    // Shows the resolution dialog only when Play services is missing, outdated, disabled or
    // invalid and the error can be resolved by the user. The dialog uses request code 1000, which
    // onActivityResult handles as REQUEST_RESOLVE_ERROR. Any exception is swallowed.
    public static void checkGooglePlayServices() {
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                GoogleApiAvailability googleApiAvailability = GoogleApiAvailability.getInstance();
                int resultCode = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(mContext);
                if (resultCode == ConnectionResult.SERVICE_MISSING || resultCode == ConnectionResult.SERVICE_VERSION_UPDATE_REQUIRED
                        || resultCode == ConnectionResult.SERVICE_DISABLED || resultCode == ConnectionResult.SERVICE_INVALID) {
                    if (googleApiAvailability.isUserResolvableError(resultCode)) {
                        Dialog resolveDialog = googleApiAvailability.getErrorDialog(mActivity, resultCode, REQUEST_RESOLVE_ERROR_PLAY_SERVICE);
                        resolveDialog.show();
                    }
                }
            }
        } catch (Exception e) {
        }
    }

    // After a configuration change, reorients the camera, blocks the main thread for 250 ms and
    // then resets the preview layout to the new size.
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        try {
            setCameraDisplayOrientation(mActivity, AppShared.CameraId, Preview.mCamera);
            Thread.sleep(250);
            UtilGeneralHelper.ResetCameraViewLayout(layoutPreview);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    // Stops the preview, derives the display orientation from the sensor orientation and
    // AppShared.gDegrees, sets the picture rotation, and restarts the preview after a 500 ms pause
    // on the calling thread. Nothing happens when mPreview or Preview.mCamera is null. The display
    // orientation is set on the camera argument, and the parameters go to Preview.mCamera.
    @SuppressLint("NewApi")
    public static void setCameraDisplayOrientation(Activity activity, int cameraId, android.hardware.Camera camera) {
        try {
            try {
                UtilGeneralHelper.LoadDeviceRotation(mActivity);
                if (Integer.parseInt(Build.VERSION.SDK) >= Build.VERSION_CODES.GINGERBREAD) {
                    if (mPreview != null && Preview.mCamera != null) {
                        Preview.mCamera.stopPreview();
                        android.hardware.Camera.CameraInfo info = new android.hardware.Camera.CameraInfo();
                        android.hardware.Camera.getCameraInfo(cameraId, info);
                        int degrees = AppShared.gDegrees;
                        int result;
                        if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
                            // Front camera: the sum is mirrored. Example: sensor 270 with device
                            // 90 gives (270 + 90) % 360 = 0, then (360 - 0) % 360 = 0; with device
                            // 0 it gives 270, mirrored to 90.
                            result = (info.orientation + degrees) % 360;
                            result = (360 - result) % 360; // compensate the mirror
                        } else { // back-facing
                            // Back camera: adding 360 keeps the value non-negative before the
                            // modulo. Example: sensor 90 with device 270 gives (90 - 270 + 360) %
                            // 360 = 180; with device 90 it gives 0.
                            result = (info.orientation - degrees + 360) % 360;
                        }

                        camera.setDisplayOrientation(result);
                        // setRotation sets the rotation applied to JPEG pictures, separately from
                        // the preview orientation set above. The value comes from the raw
                        // orientation listener angle in gOrientation.
                        int rot = UtilGeneralHelper.GetImageRotation(info, AppShared.gOrientation);
                        //
                        Camera.Parameters params = Preview.mCamera.getParameters();
                        params.setRotation(rot);
                        Preview.mCamera.setParameters(params);
                        //
                        Thread.sleep(500);
                        Preview.mCamera.startPreview();
                    }
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        } catch (Throwable ex) {
            throw ex;
        }
    }

    // When the activity comes back from stopped, reloads preferences, rebuilds the preview if the
    // view or the camera was released in the meantime, and reloads the ad before the framework
    // restart.
    @Override
    public void onRestart() {
        UtilGeneralHelper.LoadPreferenceSetting(AppShared.gContext);
        if (AppMain.mPreview == null) {
            initCamera();
        } else if (Preview.mCamera == null) {
            initCamera();
        }
        loadAd();
        super.onRestart();
    }

    // Sets up what a visible session needs, in this order: wake lock, wear handler, preview
    // handler thread (only once), detection handler, bitmap runnable and wear status runnable,
    // then the clients, orientation listener, main services and ad. The handlers must exist before
    // StartDetection runs or a wear message arrives, since those paths use them directly.
    @Override
    public void onStart() {
        //
        UtilWakeLock.lockOn(mContext);
        //
        InitWearHandler();
        //
        if (PreviewImageHandler == null) {
            initPreviewImageHandler();
        }
        //
        InitDetectionProcessHandler();
        //
        InitCreateDetectionBitmapRunnable();
        //
        InitWearSendDataRunnable();
        //
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            //
            if (googleClient == null) {
                googleClient = new GoogleApiClient.Builder(this)
                        .addApi(Wearable.API)
                        .addConnectionCallbacks(this)
                        .addOnConnectionFailedListener(this)
                        .build();
            }

            // Reconnects the wearable client on every start; onConnected then registers the node
            // listener again and tells the watch the phone is ready.
            if (googleClient != null && !googleClient.isConnected()) {
                googleClient.connect();
            }
        }
        if (AppShared.PrefNotifyDrive)
            prepareDriveGoogleClient();

        SetOrientationEventListener(mContext);
        prepareMainService();
        loadAd();
        //
        super.onStart();

        // Rebuilds the Dropbox session from the stored keys on each start. The API object is
        // created only once, so after the first start it keeps its first session, and onResume
        // reads that one.
        if (AppShared.PrefNotifyDropbox) {
            mSession = UtilGeneralHelper.BuildDropboxSession(mContext);
            if (AppShared.DropboxApi == null) {
                AppShared.DropboxApi = new DropboxAPI<>(mSession);
            }
        }

        // Opens the drawer on every start and closes it again 2000 ms later through a main-thread
        // handler.
        if (mDrawerLayout != null) {
            mDrawerLayout.openDrawer(mDrawerList);
            Handler h = new Handler();
            h.postDelayed(new Runnable() {
                @Override
                public void run() {
                    mDrawerLayout.closeDrawer(mDrawerList);
                }
            }, 2000);
        }
    }

    // With the advanced panel open, a finish request only closes the panel and the activity stays.
    // Otherwise it stops the session and tears down in order: wake lock, wear farewell,
    // orientation listener, Drive client, audio meter and main services, then super.finish. A
    // throwable from any step is printed and the steps after it, super.finish included, are
    // skipped.
    @Override
    public void finish() {
        try {
            try {
                if (layoutAdvSettings.getVisibility() == View.VISIBLE) {
                    closeAdvancedSettings();
                } else {
                    StopDetection();
                    //
                    UtilWakeLock.lockOff(mContext);
                    finalize();
                    //
                    if (AppShared.AppStatus != AppShared.APP_STATUS_NONE) {
                        AppShared.AppStatus = AppShared.APP_STATUS_NONE;
                        // 23000 goes to each node before the node listener is removed.
                        if (googleClient != null && googleClient.isConnected()) {
                            AppShared.gWearPath = "/message";
                            AppShared.gWearCommand = String.valueOf(WearListenerService.ACTION_FINISHED_FROM_MOBILE);
                            // The path and command are copied into final locals because the thread
                            // needs effectively final values, and a later send can overwrite the
                            // shared AppShared fields before this thread reads them.
                            final String wearPath = AppShared.gWearPath, wearCommand = AppShared.gWearCommand;
                            // The node lookup blocks, so it runs on its own thread; removeListener
                            // below does not wait for the thread.
                            Thread thread = new Thread() {
                                @Override
                                public void run() {
                                    Collection<String> nodes = getNodes();
                                    for (String node : nodes) {
                                        SendWearMessage(node, wearPath, wearCommand);
                                    }
                                }
                            };
                            thread.start();
                            //
                            Wearable.NodeApi.removeListener(googleClient, this);
                        }
                    }
                    //
                    ReleaseOrientationEventListener();
                    if (googleClientDrive != null && googleClientDrive.isConnected()) {
                        googleClientDrive.disconnect();
                    }
                    //
                    if (mAudioMeterView != null) {
                        mAudioMeterView.StopAudioMeterForVideoRecording();
                        mAudioMeterView.ClearAudioMeter();
                    }

                    stopMainService();

                    //
                    super.finish();
                }
            } catch (Throwable e) {
                e.printStackTrace();
            }
        } catch (Throwable th) {
            throw th;
        }
    }

    // On every focus gain, reapplies the immersive flags, resets ProcessingStatus to
    // MESSAGE_PROCESS_NONE, reloads preferences and display metrics and makes sure a preview
    // exists. Resetting the status also ends the ShowDetectionProcess loop and lets StartDetection
    // accept a new session.
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);

        if (hasFocus) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                decorView.setSystemUiVisibility(HIDER_FLAGS);
            }
            AppShared.ProcessingStatus = AppShared.MESSAGE_PROCESS_NONE;
            UtilGeneralHelper.LoadPreferenceSetting(this);
            AppShared.gDisplay = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
            AppShared.display = AppShared.gDisplay;
            UtilGeneralHelper.LoadDisplayWidthHeight(mActivity);
            // Creates a preview when none exists; with video output it always recreates the
            // preview.
            SetCameraPreviewStatus(true);
            // When the decor view size differs from the stored display size, the size is read
            // again and the detection area is rebuilt for the new dimensions.
            if ((decorView != null) &&
                    (decorView.getWidth() != AppShared.DisplayWidth ||
                            decorView.getHeight() != AppShared.DisplayHeight)) {
                UtilGeneralHelper.LoadDisplayWidthHeight(mActivity);
                try {
                    AreaDetectorView.InitDetectionArea();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    // END LIFECYCLE
    // ---------------------------------------------------------------------------------------------------

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Returns true without inflating anything, so the options menu has no items.
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem mItem) {
        return super.onOptionsItemSelected(mItem);
    }

    // Creates the banner fragment and interstitial right away and passes both to LoadAd; any
    // exception is swallowed.
    private void loadAd_old() {
        try {
            if (AppShared.ShowAdView) {
                adFragment = AdService.BannerFragment.newInstance();
                fullscreenAd = new InterstitialAd(this);
                UtilGeneralHelper.LoadAd(adFragment, getSupportFragmentManager(), R.id.layoutAdMain, fullscreenAd);
            }
        } catch (Exception e) {
        }
    }

    // Prepares the in-house ad view. With ads enabled it waits 100 ms and loads the banner only if
    // the device is online; with ads off the container is hidden. Exceptions are swallowed.
    private void loadAd() {
        try {
            RelativeLayout layoutContainer = (RelativeLayout) findViewById(R.id.layoutAdContainer);
            UtilGeneralHelper.InitMyAdView(mContext, layoutContainer);
            //
            if (AppShared.ShowAdView) {
                //
                Handler handler = new Handler();
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (UtilNetwork.IsOnline(mContext)) {
                            adFragment = AdService.BannerFragment.newInstance();
                            fullscreenAd = new InterstitialAd(mContext);
                            UtilGeneralHelper.LoadAd(adFragment, getSupportFragmentManager(), R.id.layoutAdMain, null);
                        }
                    }
                }, 100);
            } else {
                layoutContainer.setVisibility(View.GONE);
            }
        } catch (Exception e) {
        }
    }

    // DROPBOX
    private void HandleDropboxLogin() {
        // With a stored token pair, both branches unlink the session, clear the stored keys and
        // reset drawer entry 13 to the login label; only the toast differs. Without a token pair
        // it starts authentication, and onResume completes it. This needs AppShared.DropboxApi,
        // which onStart creates when Dropbox notification is on.
        try {
            if (!AppShared.PrefNotifyDropbox) {
                Toast.makeText(mContext, "Dropbox notification is not enabled.", Toast.LENGTH_SHORT).show();
            } else {
                mSession = AppShared.DropboxApi.getSession();
                if (mSession.getAccessTokenPair() != null) {
                    if (mSession.authenticationSuccessful()) {
                        if (AppShared.DropboxApi != null) {
                            AppShared.DropboxApi.getSession().unlink();
                            UtilGeneralHelper.ClearDropboxKeys(mContext);
                        }
                        if (myDrawerAdapter != null) {
                            MyDrawerItem item = myDrawerItems.get(13);
                            item.setItemName(getString(R.string.title_drawer_main_dropbox_login));
                            myDrawerAdapter.notifyDataSetChanged();
                        }
                        Toast.makeText(mContext, "Dropbox authentication success, dropbox notification is ready.", Toast.LENGTH_LONG).show();
                    } else {
                        if (AppShared.DropboxApi != null) {
                            AppShared.DropboxApi.getSession().unlink();
                            UtilGeneralHelper.ClearDropboxKeys(mContext);
                        }
                        if (myDrawerAdapter != null) {
                            MyDrawerItem item = myDrawerItems.get(13);
                            item.setItemName(getString(R.string.title_drawer_main_dropbox_login));
                            myDrawerAdapter.notifyDataSetChanged();
                        }
                        Toast.makeText(mContext, "Failed to authenticate, try again.", Toast.LENGTH_LONG).show();
                    }
                } else {
                    mSession.startAuthentication(mContext);
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    // END DROPBOX

    @SuppressLint("NewApi")
    private void HandleChangeCamera() {
        // Counts the cameras: before API 9 through the camera feature flag, giving at most 1. With
        // more than one camera it flips AppShared.CameraId and rebuilds the preview on the UI
        // thread; with one or none the id is set to 0.
        try {
            int sdk = Integer.parseInt(Build.VERSION.SDK);
            PackageManager pm = getPackageManager();
            int iCounts = 0;
            if (sdk < Build.VERSION_CODES.GINGERBREAD) {
                if (pm.hasSystemFeature(PackageManager.FEATURE_CAMERA))
                    iCounts = 1;
            } else {
                @SuppressWarnings("unused")
                Camera.CameraInfo mInfo = new Camera.CameraInfo();
                iCounts = Camera.getNumberOfCameras();
            }

            if (iCounts > 1) {
                // Only ids 0 and 1 are used: with three cameras the sequence is still 0, 1, 0.
                AppShared.CameraId = AppShared.CameraId + 1;
                if (AppShared.CameraId > 1)
                    AppShared.CameraId = 0;

                if (mPreview != null) {
                    mActivity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            layoutPreview = (FrameLayout) findViewById(R.id.layoutCameraView);

                            // The old camera is stopped, released and its view removed before a
                            // new Preview is built, since an Android camera can be open by only
                            // one client at a time.
                            if (Preview.mCamera != null) {
                                Preview.mCamera.setPreviewCallback(null);
                                Preview.mCamera.stopPreview();
                                Preview.mCamera.release();
                                Preview.mCamera = null;
                                if (layoutPreview.getChildCount() > 0) {
                                    layoutPreview.removeAllViews();
                                }
                            }
                            mPreview = new Preview(mContext);
                            if (layoutPreview != null) {
                                if (layoutPreview.getChildCount() == 0) {
                                    layoutPreview.addView(mPreview);
                                }
                            }
                        }
                    });
                }
            } else
                AppShared.CameraId = 0;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    //
    private void HandleAdvancedSettingsClick() {
        // Opens the inline panel only when it is hidden. prepareAdvancedSettings attaches its
        // listeners again and loads the current values on every open. The panel is closed by its
        // cancel button, the drawer or finish.
        try {
            if (layoutAdvSettings == null) {
                layoutAdvSettings = (RelativeLayout) findViewById(R.id.layoutContent);
            }
            if (layoutAdvSettings.getVisibility() != View.VISIBLE) {
                openAdvancedSettings();
                prepareAdvancedSettings();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    //
    private void HandleAdvancedSettingsClick_2() {
        // Dialog version of the settings panel. If the dialog exists, this call dismisses it;
        // otherwise a full-screen cancelable dialog is built and shown. Its cancel button cancels,
        // dismisses and clears the reference, so the next call builds a new dialog.
        try {
            if (dialogAdvSettings != null) {
                dialogAdvSettings.dismiss();
                dialogAdvSettings = null;
            } else {
                dialogAdvSettings = new Dialog(mContext, R.style.FullscreenTheme);
                Window window = dialogAdvSettings.getWindow();
                window.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);
                window.setGravity(Gravity.CENTER);
                window.setBackgroundDrawable(new BitmapDrawable());
                dialogAdvSettings.setCancelable(true);
                dialogAdvSettings.setCanceledOnTouchOutside(true);
                //
                dialogAdvSettings.setContentView(R.layout.layout_dialog_advanced_settings);
                Button btnCancel = (Button) dialogAdvSettings.findViewById(R.id.buttonCancel);
                btnCancel.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialogAdvSettings.cancel();
                        dialogAdvSettings.dismiss();
                        dialogAdvSettings = null;
                    }
                });

                if (!dialogAdvSettings.isShowing()) {
                    dialogAdvSettings.show();
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // Starts a single-trigger motion session. A stored time-lapse mode is switched to
    // motion-detection and saved, and the notification timers are cleared so the session starts
    // with no send history.
    private void HandleSingleDetect() {
        try {
            if (AppShared.PrefTriggerMode.equalsIgnoreCase("time-lapse")) {
                Toast.makeText(AppShared.gContext, "Changing mode to DETECTION...", Toast.LENGTH_SHORT).show();
                AppShared.PrefTriggerMode = "motion-detection";
                UtilGeneralHelper.SavePreferenceSetting(AppShared.gContext, "pref_trigger_mode_key", AppShared.PrefTriggerMode);
            }

            UtilNotification.TriggerStartTime = 0;
            UtilNotification.LastSendTime = 0;
            UtilNotification.NextSendTime = 0;
            UtilNotification.NewTriggerEvent = false;
            AppShared.TimeLapseRecord = false;
            AppShared.DetectMode = AppShared.DETECT_SINGLE;
            StartDetection();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // Same steps as HandleSingleDetect but with DETECT_CONTINUOUS, which also makes
    // InitDetectionProperties prepare a record folder. The wear start-recording command comes here
    // too.
    private void HandleContinuousDetect() {
        try {
            if (AppShared.PrefTriggerMode.equalsIgnoreCase("time-lapse")) {
                Toast.makeText(AppShared.gContext, "Changing mode to MOTION DETECTION MODE...", Toast.LENGTH_SHORT).show();
                AppShared.PrefTriggerMode = "motion-detection";
                UtilGeneralHelper.SavePreferenceSetting(AppShared.gContext, "pref_trigger_mode_key", AppShared.PrefTriggerMode);
            }

            UtilNotification.TriggerStartTime = 0;
            UtilNotification.LastSendTime = 0;
            UtilNotification.NextSendTime = 0;
            UtilNotification.NewTriggerEvent = false;
            AppShared.TimeLapseRecord = false;
            AppShared.DetectMode = AppShared.DETECT_CONTINUOUS;
            StartDetection();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // Starts a time-lapse session: continuous mode with TimeLapseRecord set, which makes
    // StartDetection call Preview.TimeLapseRun and makes ProcessDetection and LevelOverflow stop
    // before they trigger. Only the mode key is saved; the preview output is set in memory only.
    private void HandleTimelapse() {
        try {
            if (AppShared.PrefTriggerMode.equalsIgnoreCase("motion-detection")) {
                Toast.makeText(AppShared.gContext, "Changing mode to TIME LAPSE MODE...", Toast.LENGTH_SHORT).show();
                AppShared.PrefTriggerMode = "time-lapse";
                AppShared.PrefTriggerOutput = "preview";
                UtilGeneralHelper.SavePreferenceSetting(AppShared.gContext, "pref_trigger_mode_key", AppShared.PrefTriggerMode);
            }

            UtilNotification.TriggerStartTime = 0;
            UtilNotification.LastSendTime = 0;
            UtilNotification.NextSendTime = 0;
            UtilNotification.NewTriggerEvent = false;
            AppShared.TimeLapseRecord = true;
            AppShared.DetectMode = AppShared.DETECT_CONTINUOUS;
            StartDetection();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // Clears the notification timers and stops the session. Drawer item 5 and the wear stop
    // command also come here.
    private void HandleStopDetection() {
        try {
            UtilNotification.TriggerStartTime = 0;
            UtilNotification.LastSendTime = 0;
            UtilNotification.NextSendTime = 0;
            UtilNotification.NewTriggerEvent = false;
            StopDetection();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void HandleShowCurrentSettings() {
    }

    // ---------------------------------------------------------------------------------
    // METHODS ON PREVIEW AREA
    // ---------------------------------------------------------------------------------

    public static void StartDetection() {
        // Refuses to start without SD card storage. Otherwise it resets the session fields, enters
        // the pre-delay state and schedules MESSAGE_PROCESS_START for when the self-timer runs
        // out, then shows the processing popup and starts its blinking task.
        try {
            if (!UtilGeneralHelper.CheckSDCardIsAvailable()) {
                UtilGeneralHelper.ShowBadValueMessage(mContext, "SD Card Error", "SD Card storage is not available, please make sure the SD Card is mounted on the device and try again.");
                return;
            }

            // A session in any state, the pre-delay included, blocks a second start. In this class
            // the state returns to MESSAGE_PROCESS_NONE through DetectionProcessHandler,
            // onWindowFocusChanged or ShowDetectionProcess.
            if (AppShared.ProcessingStatus != AppShared.MESSAGE_PROCESS_NONE) {
                Toast.makeText(mContext, "Can't run new session, please stop running session first.", Toast.LENGTH_SHORT).show();
                return;
            }
            //
            UtilWakeLock.lockOn(mContext);
            // Hides the blackout overlay at session start; INVISIBLE keeps its layout space,
            // unlike the GONE used in onCreate.
            layoutBlackout.setVisibility(View.INVISIBLE);
            //
            InitDetectionProperties();
            // The self-timer preference is in seconds. Example: "5" gives 5000 ms, so
            // MESSAGE_PROCESS_START arrives 5 s later and the handler moves the state to
            // MESSAGE_PROCESS_DETECTION_START. A non-numeric value throws here, and the catch
            // leaves the state at MESSAGE_PROCESS_NONE.
            AppShared.DetectionPreDelay = (Integer.parseInt(AppShared.PrefTriggerSelftimer)) * 1000;
            AppShared.ProcessingStatus = AppShared.MESSAGE_PROCESS_DETECTION_PREDELAY;
            DetectionProcessHandler.sendEmptyMessageDelayed(AppShared.MESSAGE_PROCESS_START, AppShared.DetectionPreDelay);
            ShowProcessingPopup();
            // The argument 5 bounds the blink counter. The task loops every 500 ms until
            // ProcessingStatus is back at MESSAGE_PROCESS_NONE.
            new ShowDetectionProcess().execute(new Long[]{new Long(5)});
            //
            if (AppShared.TimeLapseRecord) {
                Preview.TimeLapseRun();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // Stops the output first: a message to Preview.VideoRecordStopHandler for video output,
    // StopTimeLapse for time-lapse. It then closes the popup and the blackout, sets the stop flag,
    // cancels a pending START and sends MESSAGE_PROCESS_END, whose handler sets the state to
    // MESSAGE_PROCESS_NONE.
    private static void StopDetection() {
        try {
            if (AppShared.PrefTriggerOutput.equalsIgnoreCase("video")) {
                Preview.VideoRecordStopHandler.sendEmptyMessage(-99);
            }
            if (AppShared.TimeLapseRecord) {
                Preview.StopTimeLapse();
            }
            //
            CloseProcessingPopup();
            releaseBlackoutMode();
            AppShared.StopDetetionProcess = true;
            // Removing the pending START matters when the stop comes during the pre-delay:
            // otherwise the delayed message would arrive after END and set the state back to
            // MESSAGE_PROCESS_DETECTION_START.
            DetectionProcessHandler.removeMessages(AppShared.MESSAGE_PROCESS_START);
            DetectionProcessHandler.sendEmptyMessage(AppShared.MESSAGE_PROCESS_END);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // Starts detection again without waiting out the self-timer: START is sent at once, and either
    // way the preview is requested, which recreates it for video output.
    public static void StartVideoDetectionSession(int delay) {
        try {
            if (!UtilGeneralHelper.CheckSDCardIsAvailable()) {
                return;
            }

            // A stop requested in the meantime wins: END is sent and no new start happens.
            if (AppShared.StopDetetionProcess) {
                DetectionProcessHandler.sendEmptyMessage(AppShared.MESSAGE_PROCESS_END);
                return;
            }
            AppShared.DetectionPreDelay = (Integer.parseInt(AppShared.PrefTriggerSelftimer)) * 1000;
            DetectionProcessHandler.sendEmptyMessage(AppShared.MESSAGE_PROCESS_START);

            if (Preview.mCamera == null) {
                SetCameraPreviewStatus(true);
            } else {
                // Start auto detection process
                SetCameraPreviewStatus(true);
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // Resets all per-session state, derives the detection limits from the sensitivity, sizes the
    // pixel arrays and fixes the detection start time. Clearing gDataProcessing releases the
    // trigger claim that ProcessDetection and LevelOverflow take. StartDetection calls this before
    // it enters the pre-delay.
    private static void InitDetectionProperties() {
        try {
            //
            AppShared.gDataProcessing = false;
            AppShared.CurrentBurstFolder = "";
            AppShared.gLastPhotoPath = "";
            AppShared.gVideoFilePath = "";
            //
            AppShared.StopDetetionProcess = false;
            AppShared.gPreviewDataIntPrevious = null;
            AppShared.gPreviewDataIntFull = null;
            //
            AppShared.FrameNumber = 0;
            AppShared.VideoCount = 0;
            AppShared.DetectionPreDelay = (Integer.parseInt(AppShared.PrefTriggerSelftimer)) * 1000;
            Preview.FrameDetectionResult = 0;
            //
            if (AppShared.gUseAdvancedSettings) {
                // Advanced mode derives all three limits from the single Sensitivity value.
                // Example: Sensitivity 70 gives a new-detection delay of 20, a per-channel pixel
                // threshold of 25 and a totalThresholdPct of 20. Because of Math.abs, values above 90
                // or 95 make the limits rise again: 100 gives 10 and 5.
                AppShared.NewDetectionDelay = Math.abs(AppShared.Sensitivity - 90);
                Preview.pixelThreshold = Math.abs(AppShared.Sensitivity - 95);
                Preview.totalThresholdPct = Math.abs(AppShared.Sensitivity - 90);
            } else {
                // With advanced settings off the preset decides, and an unknown preset leaves the
                // previous limits in place. Higher sensitivity means lower limits: high needs a
                // channel change of 15 on 15 percent of the pixels, low needs 30 on 40 percent.
                if (AppShared.PrefTriggerSensitivity.equalsIgnoreCase("high")) {
                    AppShared.NewDetectionDelay = 10;
                    Preview.pixelThreshold = 15;
                    Preview.totalThresholdPct = 15;
                } else if (AppShared.PrefTriggerSensitivity.equalsIgnoreCase("medium")) {
                    AppShared.NewDetectionDelay = 20;
                    Preview.pixelThreshold = 25;
                    Preview.totalThresholdPct = 30;
                } else if (AppShared.PrefTriggerSensitivity.equalsIgnoreCase("low")) {
                    AppShared.NewDetectionDelay = 50;
                    Preview.pixelThreshold = 30;
                    Preview.totalThresholdPct = 40;
                }
            }

            // The threshold is a count of changed pixels in the scaled detection bitmap: (area
            // width * ratio) * (area height * ratio) * percent. The cast to int is applied before
            // the integer division by 100. Example: a 400 x 300 area at ratio 0.25 gives 100 * 75
            // = 7500 pixels, and 30 percent of that is 2250 changed pixels.
            Preview.totalThreshold = (int) (AppShared.DetectionArea.width() * AppShared.gDetectionBitmapRatio * (AppShared.DetectionArea.height()
                    * AppShared.gDetectionBitmapRatio) * Preview.totalThresholdPct) / 100;
            // Only continuous sessions get a record folder here, placed in the user folder when
            // one is set.
            if (AppShared.DetectMode == AppShared.DETECT_CONTINUOUS) {
                if (AppShared.PrefUserFolder != null && AppShared.PrefUserFolder.length() > 0) {
                    UtilGeneralHelper.PrepareRecordUserFolder();
                } else {
                    UtilGeneralHelper.PrepareRecordFolder();
                }
            }

            // Example: a session started at time T with a 5000 ms self-timer gets a DetectionStart
            // of T + 5000; ProcessDetection and LevelOverflow ignore triggers before then.
            AppShared.FrameBurstStart = System.currentTimeMillis();
            AppShared.DetectionStart = AppShared.FrameBurstStart + AppShared.DetectionPreDelay;
            //
            UtilNotification.TriggerStartTime = System.currentTimeMillis();
            UtilNotification.LastSendTime = 0;
            UtilNotification.NextSendTime = 0;
            UtilNotification.NewTriggerEvent = false;

            // Both arrays get the scaled area size, with each side truncated on its own: a 401 x
            // 301 area at ratio 0.25 gives 100 * 75 = 7500 entries. CreateDetectionBitmaps resizes
            // them if the gray bitmap turns out different.
            AppShared.gDetectionBitmapInt = new int[(int) (AppShared.DetectionArea.width() * AppShared.gDetectionBitmapRatio)
                    * (int) (AppShared.DetectionArea.height() * AppShared.gDetectionBitmapRatio)];
            AppShared.gDetectionBitmapIntPrev = new int[(int) (AppShared.DetectionArea.width() * AppShared.gDetectionBitmapRatio)
                    * (int) (AppShared.DetectionArea.height() * AppShared.gDetectionBitmapRatio)];
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // Builds the handler that runs the session state machine on the calling thread's looper;
    // onStart calls it on the main thread. Each new call replaces the previous handler.
    public static void InitDetectionProcessHandler() {
        DetectionProcessHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                // Every code is first copied into the status. Start, end and error cases then
                // overwrite it, while MESSAGE_PROCESS_SAVEED, MESSAGE_PROCESS_VIDEO_RECORDING and
                // unknown codes stay as the status until another message replaces them.
                AppShared.ProcessingStatus = msg.what;
                switch (msg.what) {
                    // NONE, END and every error code tear down the same way: status NONE, stop
                    // flag set, popup and blackout closed. The error codes add a message dialog,
                    // and NONE and END restart the meter for detection.
                    case AppShared.MESSAGE_PROCESS_NONE:
                        AppShared.ProcessingStatus = AppShared.MESSAGE_PROCESS_NONE;
                        AppShared.StopDetetionProcess = true;
                        CloseProcessingPopup();
                        releaseBlackoutMode();
                        if (mAudioMeterView != null)
                            mAudioMeterView.StartAudioMeterForDetection();
                        break;
                    // START is what the delayed message from StartDetection delivers. It turns the
                    // pre-delay into active detection, which opens the status gate in
                    // ProcessDetection and LevelOverflow.
                    case AppShared.MESSAGE_PROCESS_START:
                        AppShared.ProcessingStatus = AppShared.MESSAGE_PROCESS_DETECTION_START;
                        if (mAudioMeterView != null)
                            mAudioMeterView.StartAudioMeterForDetection();
                        break;
                    case AppShared.MESSAGE_PROCESS_END:
                        AppShared.ProcessingStatus = AppShared.MESSAGE_PROCESS_NONE;
                        AppShared.StopDetetionProcess = true;
                        CloseProcessingPopup();
                        releaseBlackoutMode();
                        if (mAudioMeterView != null)
                            mAudioMeterView.StartAudioMeterForDetection();
                        break;
                    case AppShared.MESSAGE_PROCESS_PROCESSING:
                        AppShared.ProcessingStatus = AppShared.MESSAGE_PROCESS_PROCESSING;
                        break;
                    // The saved counter depends on output and mode: video output in time-lapse
                    // mode counts frames, other video sessions count videos, and photo output
                    // counts frames.
                    case AppShared.MESSAGE_PROCESS_SAVEED:
                        if (AppShared.PrefTriggerOutput.equalsIgnoreCase("video")) {

                            if (AppShared.PrefTriggerMode.equalsIgnoreCase("time-lapse")) {
                                SetPhotoSavedCounts();
                            } else {
                                SetVideoSavedMsg();
                            }
                        } else {
                            SetPhotoSavedCounts();
                        }
                        break;
                    case AppShared.MESSAGE_PROCESS_ERROR_CAMERA:
                        AppShared.ProcessingStatus = AppShared.MESSAGE_PROCESS_NONE;
                        AppShared.StopDetetionProcess = true;
                        CloseProcessingPopup();
                        releaseBlackoutMode();
                        UtilGeneralHelper.ShowBadValueMessage(mContext, "Camera Error", "Could not start Camera Service, please check if other application is currently using Camera Service.");
                        break;
                    case AppShared.MESSAGE_PROCESS_ERROR_SAVE:
                        AppShared.ProcessingStatus = AppShared.MESSAGE_PROCESS_NONE;
                        AppShared.StopDetetionProcess = true;
                        CloseProcessingPopup();
                        releaseBlackoutMode();
                        UtilGeneralHelper.ShowBadValueMessage(mContext, "File Error", "Could not create new image file, please try again.");
                        break;
                    case AppShared.MESSAGE_PROCESS_ERROR_FILEFOLDER:
                        AppShared.ProcessingStatus = AppShared.MESSAGE_PROCESS_NONE;
                        AppShared.StopDetetionProcess = true;
                        CloseProcessingPopup();
                        releaseBlackoutMode();
                        UtilGeneralHelper.ShowBadValueMessage(mContext, "File Folder Error", "Could not create folder for new image, please try again.");
                        break;
                    case AppShared.MESSAGE_PROCESS_ERROR_UNKNOWN:
                        AppShared.ProcessingStatus = AppShared.MESSAGE_PROCESS_NONE;
                        AppShared.StopDetetionProcess = true;
                        CloseProcessingPopup();
                        releaseBlackoutMode();
                        UtilGeneralHelper.ShowBadValueMessage(mContext, "Unknown Error", "Unknown error occurred, please try again.");
                        break;
                    case AppShared.MESSAGE_PROCESS_ERROR_SDCARD:
                        AppShared.ProcessingStatus = AppShared.MESSAGE_PROCESS_NONE;
                        AppShared.StopDetetionProcess = true;
                        CloseProcessingPopup();
                        releaseBlackoutMode();
                        UtilGeneralHelper.ShowBadValueMessage(mContext, "SD Card Error", "SD Card storage is not available, please make sure the SD Card is mounted on the device and try again.");
                        break;
                    case AppShared.MESSAGE_PROCESS_VIDEO_RECORDING:
                        SetVideoRecordingMsg("Video recording...");
                        break;
                    case AppShared.MESSAGE_PROCESS_DETECTION_START:
                        AppShared.ProcessingStatus = AppShared.MESSAGE_PROCESS_DETECTION_START;
                        if (mAudioMeterView != null)
                            mAudioMeterView.StartAudioMeterForDetection();
                        break;
                    default:
                        break;
                }
            }
        };
    }

    // Replaces any open popup with a full-screen translucent dialog. It holds the saved count, a
    // status text, a cancel button that calls StopDetection, and two buttons that show or hide the
    // blackout layers. If building it fails, the half-built dialog is dismissed.
    private static void ShowProcessingPopup() {
        try {
            CloseProcessingPopup();
            //
            dialogProcessing = new Dialog(mContext, android.R.style.Theme_Translucent_NoTitleBar);
            Window window = dialogProcessing.getWindow();
            window.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);
            window.setGravity(Gravity.CENTER);
            window.setBackgroundDrawable(new BitmapDrawable());
            dialogProcessing.setCancelable(false);
            dialogProcessing.setCanceledOnTouchOutside(true);
            //
            dialogProcessing.setContentView(R.layout.layout_popup_processing);
            //
            imgProcessing = (ImageButton) dialogProcessing.findViewById(R.id.imgbtnProcessing);
            txtSaveCount = (TextView) dialogProcessing.findViewById(R.id.txtSaveCounts);
            txtProcessing = (TextView) dialogProcessing.findViewById(R.id.txtProcessing);
            txtProcessing.setText(AppShared.gResources.getString(R.string.str_processing_2));
            Button btnCancel = (Button) dialogProcessing.findViewById(R.id.btnDialogCancel);

            btnCancel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    StopDetection();
                }
            });
            //
            layoutBlackoutPop = (LinearLayout) dialogProcessing.findViewById(R.id.layoutBlackoutPopup);
            // Close hides both the popup's blackout layer and the activity's layoutBlackout, and
            // the blackout button shows both, so the two layers change together.
            ImageButton btnClose = (ImageButton) dialogProcessing.findViewById(R.id.btnClose);
            btnClose.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    layoutBlackoutPop.setVisibility(View.INVISIBLE);
                    layoutBlackout.setVisibility(View.INVISIBLE);
                }
            });
            //
            ImageButton btnBlackoutPop = (ImageButton) dialogProcessing.findViewById(R.id.btnBlackoutPop);
            btnBlackoutPop.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    layoutBlackoutPop.setVisibility(View.VISIBLE);
                    layoutBlackout.setVisibility(View.VISIBLE);
                }
            });
            //
            if (!dialogProcessing.isShowing()) {
                dialogProcessing.show();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            if (dialogProcessing != null) {
                dialogProcessing.dismiss();
                dialogProcessing = null;
            }
        }
    }

    // Setting the field to null makes onProgressUpdate skip icon updates once the popup is closed.
    private static void CloseProcessingPopup() {
        try {
            if (dialogProcessing != null) {
                dialogProcessing.dismiss();
                dialogProcessing = null;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    // Status snapshot sent to the watch on /data, with its fields joined by ":::". Example: a
    // running video session with 3 files at 14:05:09 gives
    // "TRIGGER:::14:05:09:::true:::video:::3"; the single colons in the time do not clash with the
    // separator.
    public static class TriggerData {
        public String Time;
        public boolean Running = false;
        public String Mode = "preview";
        public String Counts = "0";

        private String dataString = "TRIGGER:::";

        public TriggerData() {
        }

        /**
         * Stamps the current time with formatDate; the constructor without arguments leaves Time
         * null.
         */
        public TriggerData(boolean running, String mode, String counts) {
            try {
                Date dt = new Date(System.currentTimeMillis());
                Time = formatDate.format(dt);
                Running = running;
                Mode = mode;
                Counts = counts;
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }

        /**
         * Accepts only strings whose first field is TRIGGER. With fewer than five fields the
         * missing index throws inside the try, so the fields before it keep their new values and
         * the rest keep their old ones.
         */
        public void setValueFromString(String str) {
            try {
                String[] values = str.split(":::");
                if (values[0].equals("TRIGGER")) {
                    Time = values[1];
                    Running = Boolean.parseBoolean(values[2]);
                    Mode = values[3];
                    Counts = values[4];
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }

        @Override
        public String toString() {
            try {
                dataString = "TRIGGER:::";
                dataString = dataString + Time + ":::";
                dataString = dataString + String.valueOf(Running) + ":::";
                dataString = dataString + Mode + ":::";
                // Counts is sent only while running, so a stopped session always reports "0".
                // dataString is rebuilt on each call and holds the last string produced.
                dataString = dataString + (Running ? Counts : "0");
            } catch (Exception ex) {
                ex.printStackTrace();
            }

            return dataString;
        }
    }

    // Cycles a counter while a session runs so the popup icon blinks.
    private static class ShowDetectionProcess extends AsyncTask<Long, Integer, Long> {
        @Override
        protected Long doInBackground(Long... values) {
            // Trace with values[0] = 5: the counter runs 1, 2, up to 6; then the first check
            // resets it to 0 and the increment makes it 1 again, so the limit of 10 is never
            // reached with this bound. Each value is published and followed by a 500 ms sleep.
            int counter = 0;

            while (AppShared.ProcessingStatus != AppShared.MESSAGE_PROCESS_NONE) {
                if (counter > values[0]) {
                    counter = 0;
                }
                counter++;

                if (counter > 10) {
                    counter = 1;
                }
                publishProgress(counter);
                sleepTime();
            }
            return null;
        }

        @Override
        protected void onProgressUpdate(Integer... progress) {
            if (dialogProcessing != null && dialogProcessing.isShowing()) {
                // Even values show one icon and odd values the other, so the icon changes every
                // 500 ms while the popup is showing.
                if (progress[0] % 2 == 0) {
                    imgProcessing.setImageResource(R.drawable.ic_action_alarms);
                    imgProcessing.invalidate();
                }
                if (progress[0] % 2 == 1) {
                    imgProcessing.setImageResource(R.drawable.ic_action_alarms_light);
                    imgProcessing.invalidate();
                }

            }
        }

        @Override
        protected void onPostExecute(Long result) {
            // The loop exits only once the status is MESSAGE_PROCESS_NONE, so normally the else
            // branch runs and closes a popup that is still showing.
            if (AppShared.ProcessingStatus != AppShared.MESSAGE_PROCESS_NONE) {
                AppShared.ProcessingStatus = AppShared.MESSAGE_PROCESS_NONE;
            } else {
                if (dialogProcessing != null && dialogProcessing.isShowing()) {
                    CloseProcessingPopup();
                }
            }
        }

        public void sleepTime() {
            try {
                Thread.sleep(500);
            } catch (InterruptedException e) {
            }
        }
    }

    public static void SetVideoRecordingMsg(String msg) {
        try {
            if (txtProcessing != null) {
                txtProcessing.setText(msg);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    // Example: a FrameNumber of 12 shows "12 photos", or "12 Timelapse" during a time-lapse
    // session.
    public static void SetPhotoSavedCounts() {
        try {
            if (txtSaveCount != null) {
                txtSaveCount.setText(String.valueOf(AppShared.FrameNumber) + (AppShared.TimeLapseRecord ? " Timelapse" : " photos"));
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public static void SetVideoSavedMsg() {
        try {
            if (txtSaveCount != null) {
                txtSaveCount.setText(String.valueOf(AppShared.VideoCount) + " videos");
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    // Applies mBlackoutMode to the overlay: 0 hides it and any other value shows it.
    private static void runBlackoutMode2() {
        if (mBlackoutMode == 0) {
            layoutBlackout.setVisibility(View.INVISIBLE);
        } else {
            layoutBlackout.setVisibility(View.VISIBLE);
        }
    }

    // Clears the mode, hides the overlay and cancels a pending BlackoutRunnable, so a scheduled
    // blackout cannot appear after the session ends.
    private static void releaseBlackoutMode() {
        mBlackoutMode = 0;
        layoutBlackout.setVisibility(View.INVISIBLE);
        BlackoutHandler.removeCallbacks(BlackoutRunnable);
    }

    // ---------------------------------------------------------------------------------
    // END METHODS ON PREVIEW AREA
    // ---------------------------------------------------------------------------------

    // ---------------------------------------------------------------------------------
    // START METHODS ON CUSTOM CAMERA
    // ---------------------------------------------------------------------------------

    public static void initCamera() {
        // Builds a fresh Preview in layoutPreview. It checks camera availability, waits 200 ms on
        // the calling thread and returns without a preview when there is neither a front nor a
        // rear camera. Otherwise it removes any old preview view, adds the new one and hooks the
        // notification callbacks into it.
        try {
            layoutPreview = (FrameLayout) mActivity.findViewById(R.id.layoutCameraView);

            Preview.GetCamerasAvailability(mContext);
            Thread.sleep(200);
            if (!Preview.HasFrontCam && !Preview.HasRearCam)
                return;

            if (mPreview != null) {
                mPreview = null;
                if (layoutPreview.getChildCount() > 0) {
                    layoutPreview.removeAllViews();
                }
            }

            mPreview = new Preview(mContext);
            layoutPreview.addView(mPreview);
            PrepareNotificationEvents(mPreview);
        } catch (Exception e) {
            e.printStackTrace();
            String fileName = AppShared.RootFolder + "err_initCamera_"
                    + String.valueOf(System.currentTimeMillis()) + ".txt";
        }

    }

    // true makes sure a preview exists: it creates one when absent and always rebuilds it for
    // video output. false releases the camera through Preview, removes the view on the UI thread
    // and sets mPreview to null.
    public static void SetCameraPreviewStatus(boolean previewStatus) {
        try {
            if (previewStatus) {
                if (mPreview == null)
                    initCamera();
                else if (AppShared.PrefTriggerOutput.equalsIgnoreCase("video")) {
                    initCamera();
                }
            } else {
                if (mPreview != null) {
                    if (AppMain.mPreview != null) {
                        Preview.StopPreviewReleaseCamera();
                    }
                    try {
                        mActivity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (layoutPreview != null) {
                                    layoutPreview.removeView(mPreview);
                                }
                            }
                        });
                    } catch (Exception ex) {
                    }
                    mPreview = null;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // Installs callbacks on the given preview that log each upload and email stage with a
    // timestamp. When an email or an upload fails, they clear the trigger timers so notification
    // timing starts over.
    public static void PrepareNotificationEvents(Preview preview) {
        try {
            mNotificationEvents = new UtilNotification.NotificationUploadEvents() {
                @Override
                public void Started() {
                    try {
                        Date dt = new Date(System.currentTimeMillis());
                        String time = formatDate.format(dt);
                        Log.i("DBG", "Notification event started: " + time);
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }

                @Override
                public void Ended() {
                    try {
                        Date dt = new Date(System.currentTimeMillis());
                        String time = formatDate.format(dt);
                        Log.i("DBG", "Notification event ended: " + time);
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }

                @Override
                public void EmailSendResult(boolean isRecording, boolean success) {
                    try {
                        Date dt = new Date(System.currentTimeMillis());
                        String time = formatDate.format(dt);

                        Log.i("DBG", "Email send result: " + String.valueOf(success) + ", " + time);
                        if (!success) {
                            // reset notification process because something went wrong
                            UtilNotification.NewTriggerEvent = true;
                            UtilNotification.TriggerStartTime = 0;
                            UtilNotification.LastSendTime = 0;
                            UtilNotification.NextSendTime = 0;
                            UtilNotification.NewTriggerEvent = false;

                        }
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }

                @Override
                public void DataUploadProcessing(int percent) {
                    try {
                        Date dt = new Date(System.currentTimeMillis());
                        String time = formatDate.format(dt);
                        Log.i("DBG", "Uploading data percent: " + String.valueOf(percent) + ", " + time);
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }

                @Override
                public void DataUploadResult(boolean isRecording, boolean success) {
                    try {
                        Date dt = new Date(System.currentTimeMillis());
                        String time = formatDate.format(dt);
                        Log.i("DBG", "Data upload result: " + String.valueOf(success) + ", " + time);
                        if (!success) {
                            // reset notification process because something went wrong
                            UtilNotification.NewTriggerEvent = true;
                            UtilNotification.TriggerStartTime = 0;
                            UtilNotification.LastSendTime = 0;
                            UtilNotification.NextSendTime = 0;
                            UtilNotification.NewTriggerEvent = false;
                        }
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }

                @Override
                public void EmailSendStarted() {
                    try {
                        Date dt = new Date(System.currentTimeMillis());
                        String time = formatDate.format(dt);
                        Log.i("DBG", "Email send stared: " + time);
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }

                @Override
                public void UploadDriveStarted() {
                    try {
                        Date dt = new Date(System.currentTimeMillis());
                        String time = formatDate.format(dt);
                        Log.i("DBG", "Upload drive stared: " + time);
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }

                @Override
                public void UploadDropboxStarted() {
                    try {
                        Date dt = new Date(System.currentTimeMillis());
                        String time = formatDate.format(dt);
                        Log.i("DBG", "Upload dropbox stared: " + time);
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
            };
            preview.SetNotificationEvents(mNotificationEvents);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // Logged in means a token pair exists and the last authentication succeeded. It reads
    // mSession, which onStart, onResume or HandleDropboxLogin assign.
    public static boolean IsDropboxLoggedIn() {
        boolean isLoggedIn = false;
        if ((mSession.getAccessTokenPair() != null)
                && (mSession.authenticationSuccessful())) {
            isLoggedIn = true;
        }
        //
        return isLoggedIn;
    }

    // ---------------------------------------------------------------------------------
    // END METHODS ON CUSTOM CAMERA
    // ---------------------------------------------------------------------------------

    // ---------------------------------------------------------------------------------
    // START DETECTION
    // ---------------------------------------------------------------------------------

    public static void initPreviewImageHandler() {
        // Starts a fresh background HandlerThread and attaches PreviewImageHandler to it; an
        // earlier thread is quit safely, so messages that are already due still run. Messages only
        // pass through this thread: both cases hand their work to the UI thread.
        try {
            if (mPreviewImageHandlerThread != null) {
                mPreviewImageHandlerThread.quitSafely();
                mPreviewImageHandlerThread = null;
            }
            mPreviewImageHandlerThread = new HandlerThread("PreviewImageHandlerThread");
            mPreviewImageHandlerThread.start();
            PreviewImageHandler = new Handler(mPreviewImageHandlerThread.getLooper()) {
                @Override
                public void handleMessage(Message msg) {
                    switch (msg.what) {
                        // Frame updates and overlay checks both end up on the UI thread, so the
                        // detection arrays and flags are read and written on that one thread.
                        case AppShared.MESSAGE_PREVIEW_UPDATE:
                            mActivity.runOnUiThread(new Runnable() {
                                public void run() {
                                    UpdatePreviewImage();
                                }
                            });
                            break;
                        case AppShared.MESSAGE_PREVIEW_OVERLAY:
                            mActivity.runOnUiThread(new Runnable() {
                                public void run() {
                                    ProcessDetection();
                                }
                            });
                            break;
                    }
                }
            };
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    // Runs on the UI thread and does nothing until a preview image exists;
    // RunCreateDetectionBitmaps then queues the bitmap work.
    public static void UpdatePreviewImage() {
        try {
            mActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (AppShared.gPreviewImage != null)
                        RunCreateDetectionBitmaps();

                }
            });
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public static void InitCreateDetectionBitmapRunnable() {
        // Handler and runnable for the bitmap work, created on the calling thread's looper, the
        // main thread when called from onStart. Reusing one runnable lets
        // RunCreateDetectionBitmaps remove a queued run before it posts again.
        try {
            CreateDetectionBitmapHandler = new Handler();
            CreateDetectionBitmapRunnable = new Runnable() {
                @Override
                public void run() {
                    CreateDetectionBitmaps();
                }
            };
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public static void CreateDetectionBitmapsOrgSize() {
        // Full-size variant of CreateDetectionBitmaps: it works from gPreviewImage instead of the
        // scaled image, and sizes new arrays from the unscaled area. It otherwise copies the
        // previous pixels, then the current ones, and posts MESSAGE_PREVIEW_OVERLAY in finally
        // just the same.
        try {
            CreateDetectionBitmapRunning = true;
            if (AppShared.gDetectionBitmapInt == null) {
                AppShared.gDetectionBitmapInt = new int[AppShared.DetectionArea.width()
                        * AppShared.DetectionArea.height()];
                AppShared.gDetectionBitmapIntPrev = new int[AppShared.DetectionArea.width()
                        * AppShared.DetectionArea.height()];
            }
            //
            if (AppShared.gDetectionBitmapGray != null) {
                if (AppShared.gDetectionBitmapIntPrev.length != AppShared.gDetectionBitmapGray.getWidth()
                        * AppShared.gDetectionBitmapGray.getHeight()) {
                    AppShared.gDetectionBitmapIntPrev = new int[AppShared.gDetectionBitmapGray.getWidth()
                            * AppShared.gDetectionBitmapGray.getHeight()];
                }
                AppShared.gDetectionBitmapGray
                        .getPixels(AppShared.gDetectionBitmapIntPrev, 0,
                                AppShared.gDetectionBitmapGray.getWidth(), 0, 0,
                                AppShared.gDetectionBitmapGray.getWidth(),
                                AppShared.gDetectionBitmapGray.getHeight());
            }
            AppShared.gDetectionBitmap = UtilGeneralHelper.GetBitmapForDetectionArea(AppShared.gPreviewImage);
            // Process contrast and brightness
            if (AppShared.gUseAdvancedSettings) {
                AppShared.gDetectionBitmapBrightness = UtilGeneralHelper
                        .getBrightnessContrastFiltered(
                                AppShared.gDetectionBitmap,
                                AppShared.gDetectionBitmapBrightness,
                                AppShared.Brightness, AppShared.Contrast);

                AppShared.gDetectionBitmapGray = UtilGeneralHelper
                        .getGrayscaleFiltered(
                                AppShared.gDetectionBitmapBrightness,
                                AppShared.gDetectionBitmapGray);

                if (!AppShared.gPreviewMonoMode) {
                }
            } else {
                AppShared.gDetectionBitmapGray = UtilGeneralHelper
                        .getGrayscaleFiltered(AppShared.gDetectionBitmap,
                                AppShared.gDetectionBitmapGray);

                if (!AppShared.gPreviewMonoMode) {
                }
            }
            if (AppShared.gDetectionBitmapGray != null) {
                if (AppShared.gDetectionBitmapInt.length != AppShared.gDetectionBitmapGray
                        .getWidth()
                        * AppShared.gDetectionBitmapGray.getHeight()) {
                    AppShared.gDetectionBitmapInt = new int[AppShared.gDetectionBitmapGray
                            .getWidth()
                            * AppShared.gDetectionBitmapGray.getHeight()];
                }
                AppShared.gDetectionBitmapGray.getPixels(
                        AppShared.gDetectionBitmapInt, 0,
                        AppShared.gDetectionBitmapGray.getWidth(), 0, 0,
                        AppShared.gDetectionBitmapGray.getWidth(),
                        AppShared.gDetectionBitmapGray.getHeight());
            }
            if (DEBUG) {
                mActivity.runOnUiThread(new Runnable() {
                    public void run() {
                        imgDetectionGray
                                .setImageBitmap(AppShared.gDetectionBitmapGray);
                        imgDetectionGray.invalidate();
                    }
                });
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            CreateDetectionBitmapRunning = false;
            PreviewImageHandler.sendEmptyMessage(AppShared.MESSAGE_PREVIEW_OVERLAY);
        }
    }

    public static void CreateDetectionBitmaps() {
        // Builds the gray detection bitmap for the current frame and its pixel array, after saving
        // the previous gray bitmap's pixels as the comparison base. The finally block always
        // clears the running flag and sends MESSAGE_PREVIEW_OVERLAY, so ProcessDetection runs
        // after every attempt, a failed one included.
        try {
            CreateDetectionBitmapRunning = true;
            if (AppShared.gDetectionBitmapInt == null) {
                AppShared.gDetectionBitmapInt = new int[(int) (AppShared.DetectionArea.width() * AppShared.gDetectionBitmapRatio)
                        * (int) (AppShared.DetectionArea.height() * AppShared.gDetectionBitmapRatio)];
                AppShared.gDetectionBitmapIntPrev = new int[(int) (AppShared.DetectionArea.width() * AppShared.gDetectionBitmapRatio)
                        * (int) (AppShared.DetectionArea.height() * AppShared.gDetectionBitmapRatio)];
            }
            //
            if (AppShared.gDetectionBitmapGray != null) {
                // Order matters: the previous gray bitmap is read into gDetectionBitmapIntPrev
                // before it is rebuilt below, or both arrays would hold the same frame and no
                // pixel could count as changed. The array is resized to the bitmap's actual size
                // first.
                if (AppShared.gDetectionBitmapIntPrev.length != AppShared.gDetectionBitmapGray.getWidth()
                        * AppShared.gDetectionBitmapGray.getHeight()) {
                    AppShared.gDetectionBitmapIntPrev = new int[AppShared.gDetectionBitmapGray.getWidth()
                            * AppShared.gDetectionBitmapGray.getHeight()];
                }
                AppShared.gDetectionBitmapGray
                        .getPixels(AppShared.gDetectionBitmapIntPrev, 0,
                                AppShared.gDetectionBitmapGray.getWidth(), 0, 0,
                                AppShared.gDetectionBitmapGray.getWidth(),
                                AppShared.gDetectionBitmapGray.getHeight());
            }
            // Takes the detection-area bitmap from the scaled preview image.
            AppShared.gDetectionBitmap = UtilGeneralHelper.GetBitmapForDetectionArea(AppShared.gPreviewImageScaled);
            //
            // Process contrast and brightness
            if (AppShared.gUseAdvancedSettings) {
                // Advanced settings add a brightness and contrast pass before the grayscale step;
                // the existing output bitmaps are passed in along with the source.
                AppShared.gDetectionBitmapBrightness = UtilGeneralHelper
                        .getBrightnessContrastFiltered(
                                AppShared.gDetectionBitmap,
                                AppShared.gDetectionBitmapBrightness,
                                AppShared.Brightness, AppShared.Contrast);

                AppShared.gDetectionBitmapGray = UtilGeneralHelper
                        .getGrayscaleFiltered(
                                AppShared.gDetectionBitmapBrightness,
                                AppShared.gDetectionBitmapGray);

                if (!AppShared.gPreviewMonoMode) {
                }
            } else {
                AppShared.gDetectionBitmapGray = UtilGeneralHelper
                        .getGrayscaleFiltered(AppShared.gDetectionBitmap,
                                AppShared.gDetectionBitmapGray);
                if (!AppShared.gPreviewMonoMode) {
                }
            }

            // The current pixels go into gDetectionBitmapInt, resized to match the gray bitmap, so
            // once two frames of the same size have passed, the lengths that ProcessDetection
            // compares are equal.
            if (AppShared.gDetectionBitmapGray != null) {
                if (AppShared.gDetectionBitmapInt.length != AppShared.gDetectionBitmapGray
                        .getWidth()
                        * AppShared.gDetectionBitmapGray.getHeight()) {
                    AppShared.gDetectionBitmapInt = new int[AppShared.gDetectionBitmapGray
                            .getWidth()
                            * AppShared.gDetectionBitmapGray.getHeight()];
                }
                AppShared.gDetectionBitmapGray.getPixels(
                        AppShared.gDetectionBitmapInt, 0,
                        AppShared.gDetectionBitmapGray.getWidth(), 0, 0,
                        AppShared.gDetectionBitmapGray.getWidth(),
                        AppShared.gDetectionBitmapGray.getHeight());
            }
            //
            if (DEBUG) {
                // Shows the gray bitmap on the UI thread; ProcessDetection colours the background
                // of the same view.
                mActivity.runOnUiThread(new Runnable() {
                    public void run() {
                        imgDetectionGray.setImageBitmap(AppShared.gDetectionBitmapGray);
                        imgDetectionGray.invalidate();
                    }
                });
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            CreateDetectionBitmapRunning = false;
            PreviewImageHandler.sendEmptyMessage(AppShared.MESSAGE_PREVIEW_OVERLAY);
        }
    }

    public static void RunCreateDetectionBitmaps() {
        // Drops the frame while a build is running. Otherwise it removes any queued build and
        // posts one, so with the shared runnable at most one build waits in the queue and the
        // newest request replaces older ones.
        try {
            if (CreateDetectionBitmapRunning) Log.i("DBG", "Skipping RunCreateDetectionBitmaps...");
            else {
                if (CreateDetectionBitmapHandler == null) {
                    CreateDetectionBitmapHandler = new Handler();
                }
                CreateDetectionBitmapHandler.removeCallbacks(CreateDetectionBitmapRunnable);
                // Falls back to a one-off runnable when InitCreateDetectionBitmapRunnable has not
                // run; such runs cannot be removed by the call above.
                if (CreateDetectionBitmapRunnable == null) {
                    CreateDetectionBitmapHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            CreateDetectionBitmaps();
                        }
                    });
                } else
                    CreateDetectionBitmapHandler.post(CreateDetectionBitmapRunnable);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public static void ProcessDetection() {
        // Counts the pixels that differ between the current and previous detection arrays and
        // compares the count with Preview.totalThreshold. Nothing happens until both arrays have
        // the same length, which skips frames where the detection size has just changed.
        try {
            if (AppShared.gDetectionBitmapInt.length == AppShared.gDetectionBitmapIntPrev.length) {
                int totalPixelsChange = 0;
                AppShared.gImageChanged = false;

                // Both arrays have equal length here, so index i is the same pixel position in
                // both frames.
                for (int i = 0; i < AppShared.gDetectionBitmapInt.length; i++) {
                    if (HasPixelChanged(AppShared.gDetectionBitmapInt[i],
                            AppShared.gDetectionBitmapIntPrev[i]))
                        totalPixelsChange++;
                }

                // Example: with a 7500-pixel array and a 30 percent threshold of 2250, 2300
                // changed pixels trigger and 2200 do not; the view background turns red only in
                // the first case.
                if (totalPixelsChange >= Preview.totalThreshold) {
                    AppShared.gImageChanged = true;
                    imgDetectionGray.setBackgroundColor(AppShared.gResources.getColor(R.color.redDD));
                    //
                    if (AppShared.TimeLapseRecord) return;
                    // Time-lapse sessions and the pre-delay window only show the change. The
                    // trigger below needs an active session past DetectionStart and no trigger
                    // already claimed.
                    if (System.currentTimeMillis() < AppShared.DetectionStart) return;
                    if (!AppShared.gDataProcessing && AppShared.ProcessingStatus != AppShared.MESSAGE_PROCESS_NONE && AppShared.ProcessingStatus != AppShared.MESSAGE_PROCESS_DETECTION_PREDELAY) {
                        AppShared.gDataProcessing = true;
                        if (mAudioMeterView != null) {
                            mAudioMeterView.StopAudioMeterForVideoRecording();
                        }
                        // A mono preview is switched back to the default colour mode before the
                        // detection is reported.
                        if (AppShared.gPreviewMonoMode
                                && Preview.mCamera != null) {
                            Preview.SetDefaultColorMode();
                        }
                        // The status becomes DETECTED here on the UI thread before
                        // Preview.DetectionResultHandler receives the same code; then the trigger
                        // sound plays.
                        AppShared.ProcessingStatus = AppShared.MESSAGE_PROCESS_DETECTION_DETECTED;
                        Preview.DetectionResultHandler.sendEmptyMessage(AppShared.MESSAGE_PROCESS_DETECTION_DETECTED);
                        UtilGeneralHelper.PlayTriggerSound2();
                    }
                } else {
                    // No trigger: the indicator goes back to the neutral background.
                    imgDetectionGray.setBackgroundColor(AppShared.gResources.getColor(R.color.bwee));
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    // Stops metering and clears the meter if the view exists, the same as finish does during
    // teardown.
    public static void TryToCloseAudioMeterView() {
        try {
            if (mAudioMeterView != null) {
                mAudioMeterView.StopAudioMeterForVideoRecording();
                mAudioMeterView.ClearAudioMeter();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    // A pixel counts as changed when any one of red, green or blue differs by at least
    // Preview.pixelThreshold; alpha is not compared. Example with threshold 25: red going from 100
    // to 130 is a change of 30, so the result is true even when green and blue match. The
    // non-short-circuit | evaluates all three tests.
    public static boolean HasPixelChanged(int currentPixel, int previousPixel) {
        boolean hasChanged = false;
        try {
            hasChanged = (Math.abs(Color.red(currentPixel) - Color.red(previousPixel)) >= Preview.pixelThreshold)
                    | (Math.abs(Color.green(currentPixel) - Color.green(previousPixel)) >= Preview.pixelThreshold)
                    | (Math.abs(Color.blue(currentPixel) - Color.blue(previousPixel)) >= Preview.pixelThreshold);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return hasChanged;
    }

    // Replaces only the hue and keeps the saturation, value and the input colour's own alpha.
    // Example: opaque red with hue 120 gives opaque green, 0xFF00FF00.
    public static int ChangeHue(int color, float hue, int alpha) {
        float[] hsv = new float[3];
        Color.colorToHSV(color, hsv);
        hsv[0] = hue;
        return Color.HSVToColor(Color.alpha(color), hsv);
    }

    // ---------------------------------------------------------------------------------
    // END DETECTION
    // ---------------------------------------------------------------------------------

    public static void InitWearHandler() {
        // Handles wear messages on the main thread. Opening connects the client and announces
        // readiness, closing finishes the activity, status messages track the ready handshake, and
        // action commands start or stop a continuous session or send a preview image.
        WearHandler = new Handler() {
            public void handleMessage(Message msg) {
                Bundle data = null;
                switch (msg.what) {
                    case AppShared.MESSAGE_OPEN_ACTIVITY:
                        data = msg.getData();
                        data.getString("message");
                        AppShared.gWearConnected = true;
                        // An absent or disconnected client is only connected here, and onConnected
                        // later sends the ready message. A client that is already connected sends
                        // ACTION_READY_FROM_MOBILE to every node at once.
                        if (googleClient == null) {
                            googleClient = new GoogleApiClient.Builder(mContext)
                                    .addApi(Wearable.API)
                                    .addConnectionCallbacks((AppMain) mContext)
                                    .addOnConnectionFailedListener((AppMain) mContext)
                                    .build();
                            googleClient.connect();
                        } else if (!googleClient.isConnected()) {
                            googleClient.connect();
                        } else {
                            // Sets the connected bit by assigning APP_STATUS_CONNECTED, which also
                            // clears any other bits AppStatus held.
                            if ((AppShared.AppStatus & AppShared.APP_STATUS_CONNECTED) != AppShared.APP_STATUS_CONNECTED) {
                                AppShared.AppStatus = AppShared.APP_STATUS_CONNECTED;
                            }
                            AppShared.gWearPath = "/message";
                            AppShared.gWearCommand = String.valueOf(WearListenerService.ACTION_READY_FROM_MOBILE);
                            final String wearPath = AppShared.gWearPath, wearCommand = AppShared.gWearCommand;
                            Thread thread = new Thread() {
                                @Override
                                public void run() {
                                    Collection<String> nodes = getNodes();
                                    for (String node : nodes) {
                                        SendWearMessage(node, wearPath, wearCommand);
                                    }
                                }
                            };
                            thread.start();
                        }
                        break;
                    case AppShared.MESSAGE_CLOSE_ACTIVITY:
                        AppShared.gWearConnected = false;
                        data = msg.getData();
                        // finish goes through this class's override, so if the advanced panel is
                        // open the panel closes and the activity stays.
                        if (mActivity != null) {
                            mActivity.finish();
                        }
                        break;
                    case AppShared.MESSAGE_STATUS_MESSAGE:
                        data = msg.getData();
                        String messageCommand = data.getString("message");
                        // Handshake: the first ready from the watch marks the app connected and
                        // answers with ready. A ready that arrives while already connected starts
                        // the periodic status send 5000 ms later.
                        if (messageCommand.equalsIgnoreCase(String.valueOf(WearListenerService.ACTION_READY_FROM_WEAR))) {
                            if ((AppShared.AppStatus & AppShared.APP_STATUS_CONNECTED) != AppShared.APP_STATUS_CONNECTED) {
                                AppShared.AppStatus = AppShared.APP_STATUS_CONNECTED;
                                if (googleClient != null && googleClient.isConnected()) {
                                    AppShared.gWearPath = "/message";
                                    AppShared.gWearCommand = String.valueOf(WearListenerService.ACTION_READY_FROM_MOBILE);
                                    final String wearPath = AppShared.gWearPath, wearCommand = AppShared.gWearCommand;
                                    Thread thread = new Thread() {
                                        @Override
                                        public void run() {
                                            Collection<String> nodes = getNodes();
                                            for (String node : nodes) {
                                                SendWearMessage(node, wearPath, wearCommand);
                                            }
                                        }
                                    };
                                    thread.start();
                                }

                            } else {
                                WearSendDataHandler.postDelayed(WearSendDataRunnable, 5000);
                            }
                        } else if (messageCommand.equalsIgnoreCase(String.valueOf(WearListenerService.ACTION_FINISHED_FROM_WEAR))) {
                            // When the watch closes, the status is cleared, so the next
                            // WearSendDataRunnable run stops the chain and finish skips its
                            // farewell.
                            AppShared.AppStatus = AppShared.APP_STATUS_NONE;
                        }
                        break;
                    case AppShared.MESSAGE_ACTION_COMMAND:
                        data = msg.getData();
                        int receivedCommand = data.getInt("command");
                        // mActivity is cast to AppMain to reach the private handlers.
                        // Start-recording always starts a continuous session, and a preview
                        // request sends the current image with no delay.
                        if (receivedCommand == WearListenerService.ACTION_COMMAND_START_RECORDING) {
                            ((AppMain) mActivity).HandleContinuousDetect();
                        } else if (receivedCommand == WearListenerService.ACTION_COMMAND_STOP_RECORDING) {
                            ((AppMain) mActivity).HandleStopDetection();
                        } else if (receivedCommand == WearListenerService.ACTION_REQUEST_PREVIEW_IMAGE) {
                            SendPreviewImageToWear(0);
                        }
                        break;
                    case AppShared.MESSAGE_SETTINGS_COMMAND:
                        data = msg.getData();
                        data.getInt("command");
                        break;
                    case AppShared.MESSAGE_SETTINGS_SET:
                        data = msg.getData();
                        data.getInt("command");
                        data.getString("value");
                        break;
                }
            }
        };
    }

    // Returns the ids of the connected nodes, or what was collected before an exception. await
    // blocks until Play services answers, so every caller here runs it on its own thread; the
    // HashSet removes duplicate ids.
    public static Collection<String> getNodes() {
        HashSet<String> results = new HashSet<String>();
        try {
            NodeApi.GetConnectedNodesResult nodes =
                    Wearable.NodeApi.getConnectedNodes(googleClient).await();
            for (Node node : nodes.getNodes()) {
                results.add(node.getId());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return results;
    }

    // Sends the command's bytes in the platform default charset to one node on the given path,
    // only while googleClient is connected; otherwise the call does nothing.
    public static void SendWearMessage(String node, String path, String command) {
        try {
            if (googleClient != null && googleClient.isConnected()) {
                Wearable.MessageApi.sendMessage(googleClient, node, path, command.getBytes())
                        .setResultCallback(
                                new ResultCallback<MessageApi.SendMessageResult>() {
                                    @Override
                                    public void onResult(MessageApi.SendMessageResult sendMessageResult) {
                                        if (!sendMessageResult.getStatus().isSuccess()) {

                                        }
                                    }
                                }
                        );
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // Posts a short toast to the UI thread, so callbacks running on other threads can call it.
    public static void
    displayMessage(String message) {
        try {
            final String msg = message;
            mActivity.runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            int duration = Toast.LENGTH_SHORT;
                                            Toast toast = Toast.makeText(mContext, msg, duration);
                                            toast.show();
                                        }

                                    }
            );
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // Creates the periodic status sender, on API 18 and later only; before that the handler stays
    // null. Each run checks the connected bit: when it is off the chain stops. When it is on, a
    // thread sends GetWearTriggerData on /data to every node, records the time and posts the next
    // run 5000 ms later.
    public static void InitWearSendDataRunnable() {
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                WearSendDataHandler = new Handler();
                WearSendDataRunnable = new Runnable() {
                    @Override
                    public void run() {
                        if (googleClient != null) {
                            if ((AppShared.AppStatus & AppShared.APP_STATUS_CONNECTED) != AppShared.APP_STATUS_CONNECTED) {
                                WearSendDataHandler.removeCallbacks(WearSendDataRunnable);
                                WearDataSendProgressing = false;
                            } else {
                                if ((WearDataLastSent + 750) > System.currentTimeMillis()) {

                                }
                                // Queued runs are removed before the send so only one chain
                                // exists; the next run is posted only by the send thread after it
                                // finishes.
                                WearSendDataHandler.removeCallbacks(WearSendDataRunnable);
                                WearDataSendProgressing = true;
                                AppShared.gWearPath = "/data";
                                AppShared.gWearCommand = GetWearTriggerData().toString();
                                // The snapshot string is built now, so the thread sends the state
                                // at this moment even if the shared fields change before it runs.
                                final String wearPath = AppShared.gWearPath, wearCommand = AppShared.gWearCommand;
                                Thread thread = new Thread() {
                                    @Override
                                    public void run() {
                                        Collection<String> nodes = getNodes();
                                        for (String node : nodes) {
                                            SendWearMessage(node, wearPath, wearCommand);
                                        }

                                        WearDataLastSent = System.currentTimeMillis();
                                        WearDataSendProgressing = false;
                                        // Posting from the send thread is allowed; the runnable
                                        // still runs on the handler's own looper.
                                        WearSendDataHandler.postDelayed(WearSendDataRunnable, 5000);
                                    }
                                };
                                thread.start();
                            }
                        }
                    }
                };

            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    // Refreshes the shared snapshot: the current time, running whenever the status is not
    // MESSAGE_PROCESS_NONE (the pre-delay counts as running), the output preference as the mode,
    // and the video count for video output or the frame count otherwise.
    public static TriggerData GetWearTriggerData() {
        if (WearTriggerData == null) {
            WearTriggerData = new TriggerData();
        }
        Date dt = new Date(System.currentTimeMillis());
        WearTriggerData.Time = formatDate.format(dt);
        WearTriggerData.Running = AppShared.ProcessingStatus != AppShared.MESSAGE_PROCESS_NONE;
        WearTriggerData.Mode = AppShared.PrefTriggerOutput;
        WearTriggerData.Counts = (AppShared.PrefTriggerOutput.equalsIgnoreCase("video")) ? String.valueOf(AppShared.VideoCount) : String.valueOf(AppShared.FrameNumber);
        return WearTriggerData;
    }

    // Sends the last preview image if one exists, scaling it down when either side exceeds 320
    // pixels. The send runs after delay milliseconds through a handler on the calling thread's
    // looper.
    public static void SendPreviewImageToWear(long delay) {
        try {
            //
            if (AppShared.gPreviewImage != null) {
                if (AppShared.gPreviewImage.getHeight() > 320 || AppShared.gPreviewImage.getWidth() > 320) {
                    PreviewImageWear = ScaleImageForWear(AppShared.gPreviewImage);
                } else {
                    PreviewImageWear = AppShared.gPreviewImage;
                }
                //
                Handler handler = new Handler();
                handler.postDelayed(new Runnable() {
                    public void run() {

                        SendImageToWear(PreviewImageWear);
                    }
                }, delay);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    // Divides both sides by 2, then those results by 3, and so on, stopping as soon as either side
    // is 320 or less. Example: 1280 x 960 becomes 640 x 480, then 213 x 160. An image with only
    // one side above 320 keeps its size. Returns null if scaling throws.
    private static Bitmap ScaleImageForWear(Bitmap bm) {
        Bitmap scaledBitmap = null;
        try {
            int max = 320;
            int divisor = 1;

            int width_tmp = bm.getWidth(), height_tmp = bm.getHeight();

            while (width_tmp > max && height_tmp > max) {
                divisor++;
                width_tmp = width_tmp / divisor;
                height_tmp = height_tmp / divisor;
            }

            // The last argument asks for filtering while scaling.
            scaledBitmap = Bitmap.createScaledBitmap(bm, width_tmp, height_tmp, true);
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        return scaledBitmap;
    }

    // Compresses the image to JPEG at quality 95, Base64-encodes the bytes and sends the result on
    // /image to every node from a new thread. A disconnected client is only asked to connect;
    // SendWearMessage does nothing until the connection is up.
    public static void SendImageToWear(Bitmap useImage) {
        //
        if (googleClient != null && !googleClient.isConnected()) {
            googleClient.connect();
        }
        //
        String message = "";
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        useImage.compress(Bitmap.CompressFormat.JPEG, 95, stream);
        wearData = stream.toByteArray();

        try {
            stream.close();
            message = Base64.encodeBytes(wearData);
        } catch (IOException e) {
            e.printStackTrace();
        }

        AppShared.gWearPath = "/image";
        // Header format: DATASTART, the raw JPEG byte count and the Base64 text, joined by ":::".
        // The count is of the JPEG bytes; the Base64 text is about four thirds as long, for
        // example about 4000 characters for 3000 bytes.
        AppShared.gWearCommand = "DATASTART:::" + String.valueOf(wearData.length) + ":::" + message.trim();

        final String wearPath = AppShared.gWearPath, wearCommand = AppShared.gWearCommand;
        Thread thread = new Thread() {
            @Override
            public void run() {
                Collection<String> nodes = getNodes();
                for (String node : nodes) {
                    SendWearMessage(node, wearPath, wearCommand);
                }
            }
        };
        thread.start();
    }

    // Loads the panel controls from AppShared and attaches listeners that write changes back at
    // once. The sensitivity slider and the advanced checkbox recompute the limits and
    // totalThreshold the way InitDetectionProperties does, so a running session uses the new
    // values from the next compared frame.
    private void prepareAdvancedSettings() {
        try {
            Button btnCancel = (Button) findViewById(R.id.buttonCancel);
            btnCancel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    closeAdvancedSettings();
                }
            });
            final SeekBar seekBarSensitivity = (SeekBar) findViewById(R.id.seekBarSensitivity);
            final TextView textViewSensitivity = (TextView) findViewById(R.id.textViewSensitivity);
            seekBarSensitivity.setProgress(AppShared.Sensitivity);
            seekBarSensitivity.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int value, boolean b) {
                    AppShared.Sensitivity = value;
                    textViewSensitivity.setText(String.valueOf(value));
                    if (AppShared.gUseAdvancedSettings) {
                        AppShared.NewDetectionDelay = Math.abs(AppShared.Sensitivity - 90);
                        Preview.pixelThreshold = Math.abs(AppShared.Sensitivity - 95);
                        Preview.totalThresholdPct = Math.abs(AppShared.Sensitivity - 90);
                    } else {
                        // With the checkbox off, slider moves still update AppShared.Sensitivity,
                        // but the preset limits are what get applied.
                        if (AppShared.PrefTriggerSensitivity.equalsIgnoreCase("high")) {
                            AppShared.NewDetectionDelay = 10;
                            Preview.pixelThreshold = 15;
                            Preview.totalThresholdPct = 15;
                        } else if (AppShared.PrefTriggerSensitivity.equalsIgnoreCase("medium")) {
                            AppShared.NewDetectionDelay = 20;
                            Preview.pixelThreshold = 25;
                            Preview.totalThresholdPct = 30;
                        } else if (AppShared.PrefTriggerSensitivity.equalsIgnoreCase("low")) {
                            AppShared.NewDetectionDelay = 50;
                            Preview.pixelThreshold = 30;
                            Preview.totalThresholdPct = 40;
                        }
                    }

                    // Recomputed on every slider step, with the same formula and the same integer
                    // truncation as InitDetectionProperties.
                    Preview.totalThreshold = (int) (AppShared.DetectionArea.width() * AppShared.gDetectionBitmapRatio * (AppShared.DetectionArea.height()
                            * AppShared.gDetectionBitmapRatio) * Preview.totalThresholdPct) / 100;
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                }
            });

            final SeekBar seekBarBrightness = (SeekBar) findViewById(R.id.seekBarBrightness);
            final TextView textViewBrightness = (TextView) findViewById(R.id.textViewBrightness);
            seekBarBrightness.setProgress((int) AppShared.Brightness);
            seekBarBrightness.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int value, boolean b) {
                    AppShared.Brightness = value;
                    // The label shows progress divided by 100; for example, 150 displays 1.5.
                    textViewBrightness.setText(String.valueOf(value / 100.00f));
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                }
            });
            final SeekBar seekBarContrast = (SeekBar) findViewById(R.id.seekBarContrast);
            final TextView textViewContrast = (TextView) findViewById(R.id.textViewContrast);
            seekBarContrast.setProgress((int) AppShared.Contrast);
            seekBarContrast.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int value, boolean b) {
                    AppShared.Contrast = value;
                    textViewContrast.setText(String.valueOf(value / 100.00f));
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                }
            });

            // The three sliders are enabled only while advanced settings are on; toggling the box
            // enables or disables them and applies the matching limits.
            CheckBox chkAdvanced = (CheckBox) findViewById(R.id.checkBoxUseAdvSettings);
            chkAdvanced.setChecked(AppShared.gUseAdvancedSettings);
            seekBarSensitivity.setEnabled(AppShared.gUseAdvancedSettings);
            seekBarBrightness.setEnabled(AppShared.gUseAdvancedSettings);
            seekBarContrast.setEnabled(AppShared.gUseAdvancedSettings);
            chkAdvanced.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                    AppShared.gUseAdvancedSettings = b;
                    seekBarSensitivity.setEnabled(AppShared.gUseAdvancedSettings);
                    seekBarBrightness.setEnabled(AppShared.gUseAdvancedSettings);
                    seekBarContrast.setEnabled(AppShared.gUseAdvancedSettings);
                    if (AppShared.gUseAdvancedSettings) {
                        AppShared.NewDetectionDelay = Math.abs(AppShared.Sensitivity - 90);
                        Preview.pixelThreshold = Math.abs(AppShared.Sensitivity - 95);
                        Preview.totalThresholdPct = Math.abs(AppShared.Sensitivity - 90);
                    } else {
                        if (AppShared.PrefTriggerSensitivity.equalsIgnoreCase("high")) {
                            AppShared.NewDetectionDelay = 10;
                            Preview.pixelThreshold = 15;
                            Preview.totalThresholdPct = 15;
                        } else if (AppShared.PrefTriggerSensitivity.equalsIgnoreCase("medium")) {
                            AppShared.NewDetectionDelay = 20;
                            Preview.pixelThreshold = 25;
                            Preview.totalThresholdPct = 30;
                        } else if (AppShared.PrefTriggerSensitivity.equalsIgnoreCase("low")) {
                            AppShared.NewDetectionDelay = 50;
                            Preview.pixelThreshold = 30;
                            Preview.totalThresholdPct = 40;
                        }
                    }

                    Preview.totalThreshold = (int) (AppShared.DetectionArea.width() * AppShared.gDetectionBitmapRatio * (AppShared.DetectionArea.height()
                            * AppShared.gDetectionBitmapRatio) * Preview.totalThresholdPct) / 100;
                }
            });
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    // Shows the panel; from API 12 it starts transparent and fades in, with translationY animated
    // to 0.
    private void openAdvancedSettings() {
        try {
            if (Integer.parseInt(Build.VERSION.SDK) < Build.VERSION_CODES.HONEYCOMB_MR1) {
                layoutAdvSettings.setVisibility(View.VISIBLE);
            } else {
                layoutAdvSettings.setVisibility(View.VISIBLE);
                layoutAdvSettings.setAlpha(0);
                layoutAdvSettings.getHeight();

                layoutAdvSettings.animate().translationY(0).alpha(1).setListener(new Animator.AnimatorListener() {

                    @Override
                    public void onAnimationStart(Animator animator) {
                    }

                    @TargetApi(Build.VERSION_CODES.HONEYCOMB_MR1)
                    @Override
                    public void onAnimationEnd(Animator animator) {
                        layoutAdvSettings.setVisibility(View.VISIBLE);
                    }

                    @Override
                    public void onAnimationCancel(Animator animator) {
                    }

                    @Override
                    public void onAnimationRepeat(Animator animator) {
                    }
                });
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    private void closeAdvancedSettings() {
        try {
            layoutAdvSettings.setVisibility(View.GONE);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    // Drawer toggle without an icon. Opening refreshes the flip and Drive items, and both opening
    // and closing hide the advanced panel.
    private void PrepareDrawerToggle() {
        try {

            int sdk = Integer.parseInt(Build.VERSION.SDK);
            mDrawerToggle = new ActionBarDrawerToggle(this, mDrawerLayout, null, R.string.navigation_drawer_open, R.string.navigation_drawer_close) {

                @TargetApi(Build.VERSION_CODES.HONEYCOMB_MR1)
                public void onDrawerClosed(View view) {
                    if (layoutAdvSettings.getVisibility() == View.VISIBLE) {
                        closeAdvancedSettings();
                    }
                }

                @TargetApi(Build.VERSION_CODES.HONEYCOMB_MR1)
                public void onDrawerOpened(View drawerView) {
                    UpdateDrawerImageStatus();
                    if (layoutAdvSettings.getVisibility() == View.VISIBLE) {
                        closeAdvancedSettings();
                    }
                }
            };

            mDrawerLayout.setDrawerListener(mDrawerToggle);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    // Toggles AppShared.ImageFlip and updates the icon of drawer entry 9 to match.
    private void ActionFlipImage() {
        try {
            AppShared.ImageFlip = !AppShared.ImageFlip;
            UpdateDrawerImageStatus();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    // Sets the icon of entry 9 from ImageFlip, then refreshes the Drive entry from
    // GoogleDriveLoggedIn, which also checks for the app folder when logged in.
    private void UpdateDrawerImageStatus() {
        try {
            if (myDrawerAdapter != null) {
                MyDrawerItem item = myDrawerItems.get(9);
                if (AppShared.ImageFlip) {
                    item.setImgResID(R.drawable.btn_rotate_image_down);
                } else {
                    item.setImgResID(R.drawable.btn_rotate_image_up);
                }
                myDrawerAdapter.notifyDataSetChanged();
            }
            handlePlayServiceConnection(AppShared.GoogleDriveLoggedIn);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    // GOOGLE TOOLS

    @Override
    public void onConnected(Bundle bundle) {
        // The wearable client connected: this rebuilds WearHandler, registers this activity for
        // node changes and sends ACTION_READY_FROM_MOBILE to every node from a new thread.
        try {
            // Connected to the GoogleApiClient used for listening to wear data
            if (AppShared.PrefNotifyDrive || Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                InitWearHandler();
                Wearable.NodeApi.addListener(googleClient, this);
                //
                AppShared.gWearPath = "/message";
                AppShared.gWearCommand = String.valueOf(WearListenerService.ACTION_READY_FROM_MOBILE);
                final String wearPath = AppShared.gWearPath, wearCommand = AppShared.gWearCommand;
                Thread thread = new Thread() {
                    @Override
                    public void run() {
                        Collection<String> nodes = getNodes();
                        for (String node : nodes) {
                            SendWearMessage(node, wearPath, wearCommand);
                        }
                    }
                };
                thread.start();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    @Override
    public void onConnectionSuspended(int i) {

    }

    // Wear connection failure: clears the connection state, removes the node listener and shows a
    // toast. If the result has a resolution and none is in progress, it starts one with request
    // 1000; if starting it throws, it reconnects at once.
    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {
        try {
            // connect to wearable failed
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                AppShared.AppStatus = AppShared.APP_STATUS_NONE;
                AppShared.gWearConnected = false;
                Wearable.NodeApi.removeListener(googleClient, this);

                displayMessage("Google Play Service client connection failed.");

                if (mResolvingError) {
                    // Already attempting to resolve an error.
                    return;
                } else if (connectionResult.hasResolution()) {
                    try {
                        mResolvingError = true;
                        connectionResult.startResolutionForResult(this, REQUEST_RESOLVE_ERROR);
                    } catch (IntentSender.SendIntentException e) {
                        // There was an error with the resolution intent. Try again.
                        googleClient.connect();
                    }
                } else if (connectionResult.getErrorCode() == SERVICE_VERSION_UPDATE_REQUIRED) {
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    @Override
    public void onPeerConnected(Node node) {

    }

    @Override
    public void onPeerDisconnected(Node node) {

    }

    // Request 1000 ends a resolution attempt and allows the next one. Request 3 is the Drive
    // sign-in, which reconnects the Drive client on RESULT_OK. Other codes are ignored.
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        try {
            switch (requestCode) {
                case REQUEST_RESOLVE_ERROR:
                    Log.i("DBG", "PlayServiceErrorDialog Result:" + String.valueOf(resultCode));
                    mResolvingError = false;
                    break;
                case REQUEST_CODE_RESOLUTION:
                    if (googleClientDrive != null) {
                        if (resultCode == RESULT_OK) {
                            googleClientDrive.connect();
                        }
                    }
                    break;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public static boolean IsPlayServiceLoggedIn() {
        return googleClientDrive != null && googleClientDrive.isConnected();
    }

    // Toggles Drive sign-in. A connected client clears the default account, revokes access,
    // disconnects and resets the drawer entry; otherwise prepareDriveGoogleClient builds and
    // connects the client, and its callbacks update the entry.
    private void HandleDriveLogin() {
        try {
            if (!AppShared.PrefNotifyDrive) {
                Toast.makeText(mContext, "Google Drive notification is not enabled.", Toast.LENGTH_SHORT).show();
            } else {
                if (googleClientDrive != null && googleClientDrive.isConnected()) {
                    Plus.AccountApi.clearDefaultAccount(googleClientDrive);
                    Plus.AccountApi.revokeAccessAndDisconnect(googleClientDrive);
                    googleClientDrive.disconnect();
                    AppShared.GoogleDriveLoggedIn = false;
                    handlePlayServiceConnection(false);
                } else
                    prepareDriveGoogleClient();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    // Builds the Drive client once with the Drive and Plus APIs and the file and email scopes.
    // Success sets GoogleDriveLoggedIn and refreshes the drawer; failure clears it and, when a
    // resolution exists, opens it with request 3, which onActivityResult handles.
    private void prepareDriveGoogleClient() {
        try {
            if (googleClientDrive == null) {
                googleClientDrive = new GoogleApiClient.Builder(mContext)
                        .addApi(Drive.API)
                        .addApi(Plus.API)
                        .addScope(Drive.SCOPE_FILE)
                        .addScope(new Scope("email"))
                        .build();
                googleClientDrive.registerConnectionCallbacks(new GoogleApiClient.ConnectionCallbacks() {
                    @Override
                    public void onConnected(Bundle bundle) {
                        AppShared.GoogleDriveLoggedIn = true;
                        handlePlayServiceConnection(true);
                    }

                    @Override
                    public void onConnectionSuspended(int i) {

                    }
                });
                googleClientDrive.registerConnectionFailedListener(new GoogleApiClient.OnConnectionFailedListener() {
                    @Override
                    public void onConnectionFailed(ConnectionResult connectionResult) {
                        AppShared.GoogleDriveLoggedIn = false;
                        handlePlayServiceConnection(false);
                        if (connectionResult.hasResolution()) {
                            try {
                                connectionResult.startResolutionForResult(mActivity, REQUEST_CODE_RESOLUTION);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }
                });
            }

            // Also reconnects an existing client that has disconnected, so calling again after a
            // logout signs in again.
            if (googleClientDrive != null && !googleClientDrive.isConnected()) {
                googleClientDrive.connect();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    // Updates drawer entry 11 on the UI thread. When connected and no app folder is known, it
    // queries Drive: the first folder in the result becomes AppFolderId, and if none is found or
    // the query fails, a folder is created.
    private void handlePlayServiceConnection(final boolean connected) {
        try {
            AppShared.gActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (connected) {
                        if (myDrawerAdapter != null) {
                            MyDrawerItem item = myDrawerItems.get(11);
                            item.setItemName(getString(R.string.title_drawer_main_drive_logged_in));
                            item.setImgResID(R.drawable.drive_button);
                            myDrawerAdapter.notifyDataSetChanged();
                        }
                        // check for app folder
                        if (!AppShared.AppFolderExists) {
                            ResultCallback<DriveApi.MetadataBufferResult> checkResultCallback =
                                    new ResultCallback<DriveApi.MetadataBufferResult>() {
                                        @Override
                                        public void onResult(DriveApi.MetadataBufferResult metadataBufferResult) {
                                            if (!metadataBufferResult.getStatus().isSuccess()) {
                                                AppShared.AppFolderExists = false;
                                            } else {
                                                MetadataBuffer metadataBuffer = metadataBufferResult.getMetadataBuffer();
                                                Iterator<Metadata> iter = metadataBuffer.iterator();

                                                while (iter.hasNext()) {
                                                    Metadata metadata = iter.next();
                                                    if (metadata.isFolder()) {
                                                        AppShared.AppFolderExists = true;
                                                        AppShared.AppFolderId = metadata.getDriveId();
                                                        break;
                                                    }
                                                }
                                                // The buffer is released after the scan; break
                                                // leaves the loop early but still reaches this line.
                                                metadataBuffer.release();
                                            }

                                            if (!AppShared.AppFolderExists) {
                                                createAppFolder();
                                            }
                                        }
                                    };
                            UtilNotification.IsDriveAppFolderExists(googleClientDrive, null, checkResultCallback);
                        }
                    } else {
                        if (myDrawerAdapter != null) {
                            MyDrawerItem item = myDrawerItems.get(11);
                            item.setItemName(getString(R.string.title_drawer_main_drive_login));
                            item.setImgResID(R.drawable.drive_mono_button);
                            myDrawerAdapter.notifyDataSetChanged();
                        }
                    }
                }
            });
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    // Asks UtilNotification to create the Drive app folder and stores its id on success. On
    // failure AppFolderExists stays false, so the next connected refresh tries again.
    private void createAppFolder() {
        try {
            ResultCallback<DriveFolder.DriveFolderResult> appFolderCreatedCallback =
                    new ResultCallback<DriveFolder.DriveFolderResult>() {
                        @Override
                        public void onResult(DriveFolder.DriveFolderResult driveFolderResult) {
                            if (!driveFolderResult.getStatus().isSuccess()) {
                                AppShared.AppFolderExists = false;
                            } else {
                                AppShared.AppFolderExists = true;
                                AppShared.AppFolderId = driveFolderResult.getDriveFolder().getDriveId();
                            }
                        }
                    };
            UtilNotification.CreateDriveAppFolder(googleClientDrive, appFolderCreatedCallback);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    // SOME HANDLING TOOLS
    public static void SetOrientationEventListener(Context ctx) {
        // Creates the listener once and enables it when the sensor can report orientation. Each
        // callback stores the raw angle in AppShared.gOrientation: 0 to 359 degrees, or
        // ORIENTATION_UNKNOWN (-1) when the device lies flat. setCameraDisplayOrientation passes
        // this angle to GetImageRotation.
        try {
            if (mOrientationEventListener == null) {
                mOrientationEventListener = new OrientationEventListener(ctx, SensorManager.SENSOR_DELAY_NORMAL) {
                    @Override
                    public void onOrientationChanged(int orientation) {
                        AppShared.gOrientation = orientation;
                    }
                };
            }

            if (mOrientationEventListener.canDetectOrientation()) {
                mOrientationEventListener.enable();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    // Disables and drops the listener, so the next SetOrientationEventListener builds a new one
    // for the context it is given.
    public static void ReleaseOrientationEventListener() {
        try {
            if (mOrientationEventListener != null) {
                mOrientationEventListener.disable();
                mOrientationEventListener = null;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    // MAIN SERVICE OBJECTS
    private void prepareMainService() {
        // Finds the status text views and creates the shared status object and main services only
        // when they are absent, then installs fresh status callbacks on each start. The services
        // keep running until stopMainService runs in finish.
        try {
            txtBatteryPercent = (TextView) mActivity.findViewById(R.id.textViewBatteryStatus);
            txtDiskAvailable = (TextView) mActivity.findViewById(R.id.textViewDisk);

            if (Shared.gAppStatus == null)
                Shared.gAppStatus = new com.velleren.cameratrigger.appx.Status();
            Shared.gActivity = AppShared.gActivity;
            Shared.gContext = AppShared.gContext;
            if (Shared.gMainServices == null) {
                Shared.gMainServices = new MainServices(this, false);
                Shared.gMainServices.Start();
            }
            prepareStatusEvents();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    private void stopMainService() {
        // Stops and drops the shared services, so the next prepareMainService creates and starts
        // new ones.
        try {
            if (Shared.gMainServices != null) {
                Shared.gMainServices.Stop();
                Shared.gMainServices = null;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    private void prepareStatusEvents() {
        // Battery and storage events both reload the storage data, look up any missing views and
        // refresh the battery text, disk text and battery icon on the UI thread. Network and
        // sensor events do nothing.
        try {
            Shared.gStatusEvents = new IStatusEvents() {
                @Override
                public void BatteryStatusEvent() {
                    try {
                        FileManager.LoadStorageStatusData();
                        if (txtBatteryPercent == null) {
                            txtBatteryPercent = (TextView) mActivity.findViewById(R.id.textViewBatteryStatus);
                        }
                        if (txtDiskAvailable == null) {
                            txtDiskAvailable = (TextView) mActivity.findViewById(R.id.textViewDisk);
                        }
                        mActivity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                String str = String.format("%.0f", Shared.gAppStatus.BatteryStatus.Percent) + " % "
                                        + (Shared.gAppStatus.BatteryStatus.Charging ? "(charging)" : "(not charging)");
                                // Example: storage at 42 percent with 1024 available shows "42 %
                                // (1024 mb)", and a battery at 87.6 shows "88 % "; the charging
                                // state shows only through the icon.
                                str = String.format("%d", Shared.gAppStatus.StorageStatus.Percent) + " % "
                                        + String.format("(%d mb)", Shared.gAppStatus.StorageStatus.Available);
                                txtBatteryPercent.setText(String.format("%.0f", Shared.gAppStatus.BatteryStatus.Percent) + " % ");
                                txtDiskAvailable.setText(str);
                                //
                                if (Shared.gAppStatus.BatteryStatus.Charging) {
                                    mImageViewBattery.setImageResource(R.drawable.ic_action_battery_charging);
                                } else {
                                    mImageViewBattery.setImageResource(R.drawable.ic_action_battery);
                                }
                            }
                        });
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }

                @Override
                public void StorageStatusEvent() {
                    try {
                        FileManager.LoadStorageStatusData();
                        if (txtBatteryPercent == null) {
                            txtBatteryPercent = (TextView) mActivity.findViewById(R.id.textViewBatteryStatus);
                        }
                        if (txtDiskAvailable == null) {
                            txtDiskAvailable = (TextView) mActivity.findViewById(R.id.textViewDisk);
                        }
                        mActivity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                String str = String.format("%.0f", Shared.gAppStatus.BatteryStatus.Percent) + " % "
                                        + (Shared.gAppStatus.BatteryStatus.Charging ? "(charging)" : "(not charging)");
                                str = String.format("%d", Shared.gAppStatus.StorageStatus.Percent) + " % "
                                        + String.format("(%d mb)", Shared.gAppStatus.StorageStatus.Available);
                                txtBatteryPercent.setText(String.format("%.0f", Shared.gAppStatus.BatteryStatus.Percent) + " % ");
                                txtDiskAvailable.setText(str);
                                //
                                if (Shared.gAppStatus.BatteryStatus.Charging) {
                                    mImageViewBattery.setImageResource(R.drawable.ic_action_battery_charging);
                                } else {
                                    mImageViewBattery.setImageResource(R.drawable.ic_action_battery);
                                }
                            }
                        });
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }

                @Override
                public void NetworkStatusEvent() {
                }

                @Override
                public void SensorEvent() {
                }
            };
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    // Builds the warning from two checks: low storage gives "storage", low battery gives
    // "battery", and both give "storage and battery". Example: low storage alone shows "Warning,
    // storage is low. Recording session canceled." in a long Snackbar on the decor view.
    private static void ShowRecordNotSafeWaring() {
        try {
            mActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    boolean batteryGood = Shared.gAppStatus.IsBatteryGoodForRecording();
                    boolean storageGood = Shared.gAppStatus.IsStorageEnoughForRecording();
                    String problem = "";
                    if (!storageGood) problem = "storage";
                    if (!batteryGood) {
                        if (!storageGood) problem += " and ";
                        problem += "battery";
                    }
                    String message = "Warning, %s is low. Recording session canceled.";
                    String messageToShow = String.format(message, problem);

                    Snackbar.make(mActivity.getWindow().getDecorView(), messageToShow, Snackbar.LENGTH_LONG).show();
                }
            });
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }
}
