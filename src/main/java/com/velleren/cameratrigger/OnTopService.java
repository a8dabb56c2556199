/*
 * Runs a small floating camera window above other apps and uses it to detect motion. onCreate
 * reads preferences, holds a wake lock, inflates the overlay with or without a camera preview,
 * adds it through the WindowManager and registers a screen on/off receiver. Start intents carry
 * extras that show, hide or stop the overlay and set the notification text. The record button
 * starts detection: after a self-timer delay, DetectionProcessHandler moves the status kept in
 * AppShared along, and each preview-update message converts the newest frame to a pixel array and
 * compares it with the previous one. When enough pixels change, a detection message goes to
 * Preview. Nearly all state is static and shared with AppShared and Preview, so the static methods
 * assume onCreate has already set the window manager, views and buttons.
 */
package com.velleren.cameratrigger;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.hardware.Camera;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.PowerManager;
import android.support.v4.app.NotificationCompat;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.WindowManager;
import android.view.WindowManager.LayoutParams;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.Toast;

import com.dropbox.client2.DropboxAPI;
import com.dropbox.client2.android.AndroidAuthSession;

import java.text.SimpleDateFormat;
import java.util.Date;

public class OnTopService extends Service {
	/**
	 * Window manager that holds the overlay; set in onCreate and set to null when the service
	 * stops, so later window calls fail and are caught.
	 */
	public static WindowManager wm;
	/**
	 * Root view of the overlay window; removed from the window manager and set to null on a stop
	 * command.
	 */
	public static View myView;
	private static NotificationManager mNM = null;
	/**
	 * Every notify and the cancel in PrepareStop use this one id, so each new message replaces the
	 * previous notification.
	 */
	private static int NOTIFICATION = 1234;
	private static Notification mNotification;
	private PowerManager mPM;
	/**
	 * Static, so one lock object is reused across service instances; each onCreate acquires it and
	 * PrepareStop releases it once.
	 */
	private static PowerManager.WakeLock mWakeLock;		
	/**
	 * Time-of-day format used only for the log lines written by the upload notification callbacks.
	 */
	public static SimpleDateFormat formatDate = new SimpleDateFormat("HH:mm:ss");
	public static FrameLayout mRootView;
	public static Preview mPreview;		
	/**
	 * Set only when Dropbox notification is enabled; IsDropboxLoggedIn dereferences it.
	 */
	public static AndroidAuthSession mSession;
	private static UtilNotification.NotificationUploadEvents mNotificationEvents = null;	
	/**
	 * True while the record button is in its recording state; the record listener sets it, and the
	 * screen-off receiver, PrepareStop and the end-of-detection message clear it.
	 */
	public static boolean IsRecording = false;
	private static ImageButton mBtnRecord;
	private static ImageButton mBtnChangeCamera;
	private static Button mBtnStopRecord;
	private static Drawable imgRecording;
	private static Drawable imgRecordSrc;


	//region Services
	IBinder mBinder = null;
	/**
	 * Returned from onUnbind; with false the platform does not call onRebind for later binds.
	 */
	boolean mAllowRebind = false;
	int mStartMode;

	//endregion
	private int mWidth = 180;
	private int mHeight = 136;

	/**
	 * Handler created without a Looper, so it binds to the thread that loads this class. It first
	 * copies msg.what into ProcessingStatus; cases that don't reassign it (saved, video recording,
	 * default) leave the status equal to the message code.
	 */
	public static final Handler DetectionProcessHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			AppShared.ProcessingStatus = msg.what;
			switch (msg.what) {
			case AppShared.MESSAGE_PROCESS_NONE: // Detection Stopped event
				AppShared.ProcessingStatus = AppShared.MESSAGE_PROCESS_NONE;
				AppShared.StopDetetionProcess = true;
				updateNotification("Service started.");
				break;
			case AppShared.MESSAGE_PROCESS_START: // Detection Started event
				AppShared.ProcessingStatus = AppShared.MESSAGE_PROCESS_DETECTION_START;
				break;
			// End of detection. A time-lapse run keeps its recording UI; otherwise the record
			// button goes back to idle and the hide button is disabled.
			case AppShared.MESSAGE_PROCESS_END: // Detection end event, If not time lapse event, then send
					// notification.
				AppShared.ProcessingStatus = AppShared.MESSAGE_PROCESS_NONE;
				AppShared.StopDetetionProcess = true;
				if (AppShared.TimeLapseRecord == false) {
					updateNotification("Service is running.");
					IsRecording = false;
					// A null bitmap clears the stop image that the record listener set.
					mBtnRecord.setImageBitmap(null);
					mBtnStopRecord.setEnabled(false);
				}
				break;

			case AppShared.MESSAGE_PROCESS_PROCESSING: // video start recording.
				AppShared.ProcessingStatus = AppShared.MESSAGE_PROCESS_PROCESSING;
				break;

			case AppShared.MESSAGE_PROCESS_SAVEED: // Save a picture / time lapse

				// A video save (and not time-lapse) reports VideoCount; every other save reports
				// FrameNumber.
				if (AppShared.PrefTriggerOutput.equalsIgnoreCase("video") && AppShared.TimeLapseRecord == false) {
					SetVideoSavedMsg();
				}
				else{
					SetPhotoSavedCounts();
				}
				break;

			// Each error case below resets the status to NONE, tells the detection loop to stop,
			// then updates the notification and shows a dialog.
			case AppShared.MESSAGE_PROCESS_ERROR_CAMERA: // Error configure camera
				AppShared.ProcessingStatus = AppShared.MESSAGE_PROCESS_NONE;
				AppShared.StopDetetionProcess = true;
				updateNotification("Camera service error.");
				UtilGeneralHelper.ShowBadValueMessage(AppShared.gContext, "Camera Error",
						"Could not start Camera Service, please check if other application is currently using Camera Service.");
				break;

			case AppShared.MESSAGE_PROCESS_ERROR_SAVE: // Error creating new file
				AppShared.ProcessingStatus = AppShared.MESSAGE_PROCESS_NONE;
				AppShared.StopDetetionProcess = true;
				updateNotification("File saving error.");
				UtilGeneralHelper.ShowBadValueMessage(AppShared.gContext, "File Error",
						"Could not create new image file, please try again.");
				break;

			case AppShared.MESSAGE_PROCESS_ERROR_FILEFOLDER: // Error creating folder
				AppShared.ProcessingStatus = AppShared.MESSAGE_PROCESS_NONE;
				AppShared.StopDetetionProcess = true;
				updateNotification("File folder error.");
				UtilGeneralHelper.ShowBadValueMessage(AppShared.gContext, "File Folder Error",
						"Could not create folder for new image, please try again.");
				break;

			case AppShared.MESSAGE_PROCESS_ERROR_UNKNOWN: // Unknow error
				AppShared.ProcessingStatus = AppShared.MESSAGE_PROCESS_NONE;
				AppShared.StopDetetionProcess = true;
				updateNotification("Unknow error, please restart service.");
				UtilGeneralHelper.ShowBadValueMessage(AppShared.gContext, "Unknown Error",
						"Unknown error occurred, please try again.");
				break;

			case AppShared.MESSAGE_PROCESS_ERROR_SDCARD: // Error external storage not available for create new file
				AppShared.ProcessingStatus = AppShared.MESSAGE_PROCESS_NONE;
				AppShared.StopDetetionProcess = true;
				updateNotification("SD Card storage not enough error.");
				UtilGeneralHelper.ShowBadValueMessage(AppShared.gContext, "SD Card Error",
						"SD Card storage is not available, please make sure the SD Card is mounted on the device and try again.");
				break;

			case AppShared.MESSAGE_PROCESS_VIDEO_RECORDING: // video in recording...
				updateNotification("Video recording...");
				break;

			case AppShared.MESSAGE_PROCESS_DETECTION_START:
				AppShared.ProcessingStatus = AppShared.MESSAGE_PROCESS_DETECTION_START;
				break;
			default:
				break;
			}

		}
	};

	
	/**
	 * Toggles detection. The button image and hide-button state change before the start or stop
	 * call, so the UI flips even when StartDetection only shows the SD card dialog.
	 */
	OnClickListener recordListener = new OnClickListener() {
		@Override
		public void onClick(View arg0) {
			if (IsRecording) {
				IsRecording = false;
				mBtnRecord.setImageBitmap(null);
				mBtnStopRecord.setEnabled(false);
				
				StopDetection();
			} else {
				IsRecording = true;
				mBtnRecord.setImageResource(R.drawable.img_stop);
				mBtnStopRecord.setEnabled(true);
				
				StartDetection();
			}
		}
	};

	/**
	 * The camera can't be switched while detection runs; after a switch the user is asked to
	 * review the trigger settings, since the detection area depends on the camera.
	 */
	OnClickListener changeCameraListener = new OnClickListener() {
		@Override
		public void onClick(View arg0) {
			if (IsRecording) {
				Toast.makeText(AppShared.gContext, "Detection is running...", Toast.LENGTH_SHORT).show();
			} else {
				ChangeCamera();
				Toast.makeText(AppShared.gContext, "Please check trigger settings..", Toast.LENGTH_LONG).show();
			}
		}
	};

	/**
	 * Static receiver reference; each registScreenOnOffReceiver call replaces it.
	 */
	private static BroadcastReceiver mScreenOffReceiver = null;

	/**
	 * Two-step pipeline: an update message queues the grayscale conversion, and when that
	 * conversion finishes it posts the overlay message, which runs the frame comparison.
	 */
	public static final Handler PreviewImageHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case AppShared.MESSAGE_PREVIEW_UPDATE: // Update Preview Image
				UpdatePreviewImage();
				break;

			case AppShared.MESSAGE_PREVIEW_OVERLAY: // Process Detection Result
				ProcessDetection();
				break;
				
			default:
				break;
			}
		}
	};

	private static ImageView mPreviewImage = null;
	private static boolean DEBUG = true;

	/**
	 * Set while CreateDetectionBitmaps runs so that RunCreateDetectionBitmaps does not queue
	 * another conversion on top of it.
	 */
	public static boolean CreateDetectionBitmapRunning = false;
	/**
	 * Also created without a Looper, so the conversion runnable runs on the thread that loaded
	 * this class.
	 */
	public static Handler CreateDetectionBitmapHandler = new Handler();
	public static Runnable CreateDetectionBitmapRunnable = new Runnable() {
		@Override
		public void run() {
			CreateDetectionBitmaps();
		}
	};

	/**
	 * Alpha 150 of 255, so the colour is partly transparent.
	 */
	public static int OverlayColor = Color.argb(150, 255, 66, 0);

	/**
	 * Needs AppShared.gContext, gActivity and gResources set beforehand. The steps run in order:
	 * preferences, optional Dropbox session, lock-screen flags, wake lock, overlay layout and
	 * buttons, optional camera preview, window add, status bits, then the screen receiver.
	 */
	@SuppressLint("NewApi")
	@Override
	public void onCreate() {
		
		AppShared.AppMode = AppShared.APPMODE_CAMERA;
		AppShared.ProcessingStatus = AppShared.MESSAGE_PROCESS_NONE;

		UtilGeneralHelper.LoadPreferenceSetting(AppShared.gContext);

		// IsDropboxLoggedIn reads the session of the Dropbox API that the uploads use
		if (AppShared.PrefNotifyDropbox) {
			if (AppShared.DropboxApi == null)
				AppShared.DropboxApi = new DropboxAPI<AndroidAuthSession>(UtilGeneralHelper.BuildDropboxSession(AppShared.gContext));
			mSession = AppShared.DropboxApi.getSession();
		}

		// The flags go on the activity's own window, so the activity can show over the lock screen
		// and keeps the screen on.
		AppShared.gActivity.getWindow().addFlags(
				WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
						| WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		mNM = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

		mPM = (PowerManager) getSystemService(POWER_SERVICE);
		if (mWakeLock == null) {
			// FULL_WAKE_LOCK keeps the screen at full brightness while the service runs.
			mWakeLock = mPM.newWakeLock(PowerManager.FULL_WAKE_LOCK, "OnTopService");
		}
		mWakeLock.acquire();

		if (imgRecording == null)
			imgRecording = AppShared.gResources.getDrawable(R.drawable.btn_video_rec_recording);

		if (imgRecordSrc == null)
			imgRecordSrc = AppShared.gResources.getDrawable(R.drawable.btn_video_rec_src);

		mWidth = UtilGeneralHelper.GetDisplayPixel(this.getApplicationContext(), 180);
		mHeight = UtilGeneralHelper.GetDisplayPixel(this.getApplicationContext(), 136);

		wm = (WindowManager) getSystemService(WINDOW_SERVICE);

		LayoutInflater inflater = (LayoutInflater) this
				.getSystemService(LAYOUT_INFLATER_SERVICE);

		// onCreate runs before the first onStartCommand, so this choice uses the EnableCam value
		// from an earlier command or the existing default, not the value in the intent that
		// started this instance.
		if (AppShared.gOnTopCamEnable)
			myView = inflater.inflate(R.layout.ot_layout_cam, null);
		else
			myView = inflater.inflate(R.layout.ot_layout_nocam, null);
		
		// The window sets FLAG_WATCH_OUTSIDE_TOUCH, so touches outside it also arrive here as
		// ACTION_OUTSIDE; a touch anywhere on screen therefore restores a hidden overlay that sits
		// off screen. Returning false lets the buttons still get their clicks.
		myView.setOnTouchListener(new OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if ((AppShared.gOnTopServiceStatus & AppShared.ON_TOP_SERVICE_HIDDEN) == AppShared.ON_TOP_SERVICE_HIDDEN) {
					ShowService(false);
				}
				return false;
			}
		});

		mBtnRecord = (ImageButton) myView.findViewById(R.id.imgbtnRecord);
		mBtnRecord.setOnClickListener(recordListener);

		mBtnChangeCamera = (ImageButton) myView.findViewById(R.id.imgbtnChangeCamera);
		mBtnChangeCamera.setOnClickListener(changeCameraListener);

		// Despite its id, this button hides the overlay instead of stopping detection; it stays
		// disabled until recording starts.
		mBtnStopRecord = (Button) myView.findViewById(R.id.imgbtnStopRecord);
		mBtnStopRecord.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				HideService();
			}
		});
		mBtnStopRecord.setEnabled(false);
		
		if (AppShared.gOnTopCamEnable) {
			// The preview is built only when the STARTED bit is not set, so a window created while
			// the status still says started gets no second preview or camera.
			if ((AppShared.gOnTopServiceStatus & AppShared.ON_TOP_SERVICE_STARTED) != AppShared.ON_TOP_SERVICE_STARTED) {
				mRootView = (FrameLayout) myView.findViewById(R.id.layout_camera);
				mPreview = new Preview(OnTopService.this);
				mRootView.addView(mPreview);

				OnTopService.setCameraDisplayOrientation(AppShared.gActivity, AppShared.CameraId, Preview.mCamera);
			}
		}
		
		// TYPE_SYSTEM_ALERT floats above other apps; NOT_FOCUSABLE and NOT_TOUCH_MODAL let keys
		// and touches outside the small window reach the apps beneath it.
		LayoutParams params = new WindowManager.LayoutParams(mWidth, mHeight,
				WindowManager.LayoutParams.TYPE_SYSTEM_ALERT,
				WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
						| WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
						| WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL
						| WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS
						| WindowManager.LayoutParams.FLAG_FULLSCREEN
						| WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH
						| WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
						| WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD,
				PixelFormat.TRANSLUCENT);
		params.gravity = Gravity.TOP | Gravity.LEFT;
		params.x = UtilGeneralHelper.GetDisplayPixel(this.getApplicationContext(), 24);
		// Top-left gravity makes x and y offsets from the screen's top-left corner, the same
		// resting spot that ShowService restores.
		params.y = AppOnTop.GetCameraViewTopLocation();

		wm.addView(myView, params);
		
		// Plain assignment clears any earlier HIDDEN or STOPPED bit before SHOWN is added.
		AppShared.gOnTopServiceStatus = AppShared.ON_TOP_SERVICE_STARTED;
		AppShared.gOnTopServiceStatus |= AppShared.ON_TOP_SERVICE_SHOWN;
		
		PrepareStart();
	}

	@Override
	public void onStart(Intent intent, int startId) {
		handleCommand(intent);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		handleCommand(intent);
		// START_STICKY lets the system recreate the service after it is killed. A restart with a
		// null intent makes handleCommand throw inside its try, so nothing changes.
		return START_STICKY;
	}

	@Override
	public IBinder onBind(Intent intent) {
		// Binding is not supported; mBinder stays null.
		return mBinder;
	}

	@Override
	public boolean onUnbind(Intent intent) {
		return mAllowRebind;

	}

	@Override
	public void onRebind(Intent intent) {

	}

	@Override
	public void onDestroy() {
		PrepareStop();
	}

	/**
	 * Reads the extras EnableCam (default true), NotificationMsg, and the integer flags
	 * StopService, ShowService and HideService, each active when greater than 0. Stop is handled
	 * first; show wins over hide when both are set.
	 */
	private void handleCommand(Intent intent) {
		try {

			AppShared.gOnTopCamEnable = intent.getBooleanExtra("EnableCam", true);

			String msg = intent.getStringExtra("NotificationMsg");
			if (msg != null) {

				// An empty message is ignored, so only a non-empty text posts a notification.
				if (msg.length() > 0)
					showNotification(msg);
			}

			int hide = intent.getIntExtra("HideService", 0);
			int show = intent.getIntExtra("ShowService", 0);
			int stop = intent.getIntExtra("StopService", 0);

			if (stop > 0) {
				StopDetection();
				if (AppShared.gOnTopCamEnable) {
					// mRootView is set only on the camera path, which is why the clear is guarded
					// by the same flag.
					mRootView.removeAllViews();
					if (mPreview != null) {
						mPreview = null;
					}
				}
				if (myView != null) {
					wm.removeView(myView);
					myView = null;
				}

				wm = null;
				// stopSelf only requests the stop. onDestroy runs after this method returns, and
				// its PrepareStop cancels the notification that has this id.
				stopSelf();
				AppShared.gOnTopServiceStatus = AppShared.ON_TOP_SERVICE_STOPPED;
				updateNotification("Camera Trigger service stopped.");
			}

			if (show > 0) {
				ShowService(false);
			} else if (hide > 0) {
				HideService();
			}

		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Acts only when the HIDDEN bit is set. Every call in this class passes false, which moves the
	 * window back to its resting spot and swaps HIDDEN for SHOWN. True only moves it off screen
	 * and leaves the status unchanged. Exceptions are swallowed.
	 */
	private void ShowService(boolean bounce) {
		try {
			if ((AppShared.gOnTopServiceStatus & AppShared.ON_TOP_SERVICE_HIDDEN) == AppShared.ON_TOP_SERVICE_HIDDEN) {
				if (bounce) {
					LayoutParams params = new WindowManager.LayoutParams(
							mWidth,
							mHeight,
							WindowManager.LayoutParams.TYPE_SYSTEM_ALERT,
							WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
									| WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
									| WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL
									| WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS
									| WindowManager.LayoutParams.FLAG_FULLSCREEN
									| WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH
									| WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
									| WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD,
							PixelFormat.TRANSLUCENT);
					params.gravity = Gravity.TOP | Gravity.LEFT;
					// With top-left gravity, offsets of minus the window's own width and height
					// put the whole window just beyond the top-left corner.
					params.x = -mWidth;
					params.y = -mHeight;
					wm.updateViewLayout(myView, params);
				} else {
					LayoutParams params = new WindowManager.LayoutParams(
							mWidth,
							mHeight,
							WindowManager.LayoutParams.TYPE_SYSTEM_ALERT,
							WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
									| WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
									| WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL
									| WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS
									| WindowManager.LayoutParams.FLAG_FULLSCREEN
									| WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH
									| WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
									| WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD,
							PixelFormat.TRANSLUCENT);
					params.gravity = Gravity.TOP | Gravity.LEFT;
					params.x = UtilGeneralHelper.GetDisplayPixel(this.getApplicationContext(), 24);
					params.y = AppOnTop.GetCameraViewTopLocation();

					wm.updateViewLayout(myView, params);

					// XOR clears HIDDEN here because the check above proves it is set.
					AppShared.gOnTopServiceStatus ^= AppShared.ON_TOP_SERVICE_HIDDEN;
					AppShared.gOnTopServiceStatus |= AppShared.ON_TOP_SERVICE_SHOWN;
				}
			}

		} catch (Exception e) {

		}
	}

	/**
	 * Hiding is refused while the status is NONE, so the overlay can only disappear while a
	 * trigger is pending or running.
	 */
	private void HideService() {
		try {
			
			if(AppShared.ProcessingStatus == AppShared.MESSAGE_PROCESS_NONE){
				Toast.makeText(AppShared.gContext, "Trigger not started.", Toast.LENGTH_LONG).show();
			}
			else{
				if ((AppShared.gOnTopServiceStatus & AppShared.ON_TOP_SERVICE_SHOWN) == AppShared.ON_TOP_SERVICE_SHOWN) {
					// FLAG_DIM_BEHIND with dimAmount 1.0 blacks out everything behind the window,
					// while the window itself moves off screen; the screen looks dark but stays
					// on.
					LayoutParams params = new WindowManager.LayoutParams(
							mWidth,
							mHeight,
							WindowManager.LayoutParams.TYPE_SYSTEM_ALERT,
							WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
									| WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
									| WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL
									| WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS
									| WindowManager.LayoutParams.FLAG_FULLSCREEN
									| WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH
									| WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
									| WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD
									| WindowManager.LayoutParams.FLAG_DIM_BEHIND,
							PixelFormat.TRANSLUCENT);
					params.gravity = Gravity.TOP | Gravity.LEFT;
					params.x = -mWidth;
					params.y = -mHeight;
					
					params.dimAmount=1.0f;
					wm.updateViewLayout(myView, params);
	
					// XOR clears SHOWN here because the branch condition proves it is set.
					AppShared.gOnTopServiceStatus ^= AppShared.ON_TOP_SERVICE_SHOWN;
					AppShared.gOnTopServiceStatus |= AppShared.ON_TOP_SERVICE_HIDDEN;
				}
				else if((AppShared.gOnTopServiceStatus & AppShared.ON_TOP_SERVICE_HIDDEN) == AppShared.ON_TOP_SERVICE_HIDDEN){
					LayoutParams params = new WindowManager.LayoutParams(
							mWidth,
							mHeight,
							WindowManager.LayoutParams.TYPE_SYSTEM_ALERT,
							WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
									| WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
									| WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL
									| WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS
									| WindowManager.LayoutParams.FLAG_FULLSCREEN
									| WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH
									| WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
									| WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD
									| WindowManager.LayoutParams.FLAG_DIM_BEHIND,
							PixelFormat.TRANSLUCENT);
					params.gravity = Gravity.TOP | Gravity.LEFT;
					params.x = -mWidth;
					params.y = -mHeight;
					
					params.dimAmount=1.0f;
					wm.updateViewLayout(myView, params);
	
					AppShared.gOnTopServiceStatus ^= AppShared.ON_TOP_SERVICE_SHOWN;
					AppShared.gOnTopServiceStatus |= AppShared.ON_TOP_SERVICE_HIDDEN;
				}
			}
		} catch (Exception e) {

		}

	}

	private void showNotification(String msg) {
		getText(R.string.str_service_started);

		// The builder result below replaces this object before notify, so only the builder's
		// settings, auto-cancel included, are posted.
		if (mNotification == null) {
			mNotification = new Notification(R.drawable.icon_notification, msg,
					System.currentTimeMillis());
			mNotification.flags |= Notification.FLAG_NO_CLEAR;
		}

		Intent notificationIntent = new Intent(this, AppOnTop.class);
		    // CLEAR_TOP with SINGLE_TOP brings back an existing AppOnTop instead of stacking a new
		    // one when the notification is tapped.
		    notificationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP|Intent.FLAG_ACTIVITY_SINGLE_TOP);
		    
			String title = AppShared.gContext.getString(R.string.app_name);
			int notificationID = NOTIFICATION;
		    
		    PendingIntent intent = PendingIntent.getActivity(AppShared.gContext, 0,
				  notificationIntent, 0);
			
		    
		    NotificationCompat.Builder notify = new NotificationCompat.Builder(AppShared.gContext);		    

			mNotification = notify.setContentIntent(intent).setSmallIcon(R.drawable.icon_notification)
					.setTicker(msg).setAutoCancel(true).setContentTitle(title)
					.setContentText(msg).build();
		   
			// Posting with the same id updates the existing notification instead of adding
			// another.
			mNM.notify(notificationID, mNotification);
	}

	/**
	 * Static copy of showNotification so the static handlers can use it through
	 * AppShared.gContext. Before onCreate sets mNM, the notify call throws and the catch ignores
	 * it.
	 */
	private static void updateNotification(String msg) {
		
		try {
			if (mNotification == null) {
				mNotification = new Notification(R.drawable.icon_notification, msg,
						System.currentTimeMillis());
				mNotification.flags |= Notification.FLAG_NO_CLEAR;
			}
	
			Intent notificationIntent = new Intent(AppShared.gContext, AppOnTop.class);
			    notificationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP|Intent.FLAG_ACTIVITY_SINGLE_TOP);
			    
				String title = AppShared.gContext.getString(R.string.app_name);
				int notificationID = NOTIFICATION;
			    
			    PendingIntent intent = PendingIntent.getActivity(AppShared.gContext, 0,
					  notificationIntent, 0);
				
			    
			    NotificationCompat.Builder notify = new NotificationCompat.Builder(AppShared.gContext);		    
	
				mNotification = notify.setContentIntent(intent).setSmallIcon(R.drawable.icon_notification)
						.setTicker(msg).setAutoCancel(true).setContentTitle(title)
						.setContentText(msg).build();
			
			mNM.notify(notificationID, mNotification);
		} catch (Exception e) {
		}
	}
	
	/**
	 * Does nothing when the device reports neither a front nor a rear camera. On the camera layout
	 * it adds a new Preview to the root view, applies the display orientation, then attaches the
	 * upload callbacks.
	 */
	public static void initCamera() {	
		
		try {
			Preview.GetCamerasAvailability(AppShared.gContext);
			if (Preview.HasFrontCam == false && Preview.HasRearCam == false)
				return;

			if (AppShared.gOnTopCamEnable) {
				if (mRootView == null)
					mRootView = (FrameLayout) myView.findViewById(R.id.layout_camera);

				mPreview = new Preview(AppShared.gContext);
				mRootView.addView(mPreview);

				OnTopService.setCameraDisplayOrientation(AppShared.gActivity, AppShared.CameraId, Preview.mCamera);

				PrepareNotificationEvents(mPreview);
			}

		} catch (Exception ex) {
			ex.printStackTrace();
			final String errLog = AppShared.RootFolder + "err_initCamera_" + String.valueOf(System.currentTimeMillis()) + ".txt";				
		}

	}

	/**
	 * Builds the callbacks that Preview reports upload progress to. Most only log with a time
	 * stamp; the two result callbacks reset UtilNotification's timing fields when sending fails.
	 */
	public static void PrepareNotificationEvents(Preview preview){
		try {
			mNotificationEvents = new UtilNotification.NotificationUploadEvents() {

				@Override
				public void Started() {
					try {
						Date dt = new Date(System.currentTimeMillis());
						final String tm = formatDate.format(dt);
						Log.i("DBG", "Notification event started: " + tm);
					} catch (Exception ex) {
						ex.printStackTrace();
					}
				}

				@Override
				public void Ended() {
					try {
						Date dt = new Date(System.currentTimeMillis());
						final String tm = formatDate.format(dt);
						Log.i("DBG", "Notification event ended: " + tm);
					} catch (Exception ex) {
						ex.printStackTrace();
					}
				}

				@Override
				public void EmailSendResult(boolean isTest, boolean value) {
					try {
						Date dt = new Date(System.currentTimeMillis());
						final String tm = formatDate.format(dt);
						Log.i("DBG", "Email send result: " + String.valueOf(value) + ", "
								+ tm);
						
						// On a failed email send the timing fields go to 0, and the two writes
						// leave NewTriggerEvent false.
						if(!value){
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
						final String tm = formatDate.format(dt);
						Log.i("DBG", "Uploading data percent: " + String.valueOf(percent) + ", " + tm);
					} catch (Exception ex) {
						ex.printStackTrace();
					}
				}

				@Override
				public void DataUploadResult(boolean isTest, boolean value) {
					try {
						Date dt = new Date(System.currentTimeMillis());
						final String tm = formatDate.format(dt);
						Log.i("DBG", "Data upload result: " + String.valueOf(value) + ", " + tm);
						
						// On a failed upload the timing fields go to 0, and the two writes leave
						// NewTriggerEvent true.
						if(!value){
							UtilNotification.TriggerStartTime = 0;
							UtilNotification.LastSendTime = 0;
							UtilNotification.NextSendTime = 0;
							UtilNotification.NewTriggerEvent = false;
							UtilNotification.NewTriggerEvent = true;
						}
					} catch (Exception ex) {
						ex.printStackTrace();
					}
				}

				@Override
				public void EmailSendStarted() {
					try {
						Date dt = new Date(System.currentTimeMillis());
						final String tm = formatDate.format(dt);
						Log.i("DBG", "Email send stared: " + tm);
					} catch (Exception ex) {
						ex.printStackTrace();
					}
				}

				@Override
				public void UploadDriveStarted() {
					try {
						Date dt = new Date(System.currentTimeMillis());
						final String tm = formatDate.format(dt);
						Log.i("DBG", "Upload drive stared: " + tm);
					} catch (Exception ex) {
						ex.printStackTrace();
					}
				}

				@Override
				public void UploadDropboxStarted() {
					try {
						Date dt = new Date(System.currentTimeMillis());
						final String tm = formatDate.format(dt);
						Log.i("DBG", "Upload dropbox stared: " + tm);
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
	
	/**
	 * True removes any current preview view and builds a new one through initCamera. False only
	 * removes the views on the camera layout. In both cases the Preview reference is dropped here
	 * without releasing the camera.
	 */
	public static void SetCameraPreviewStatus(boolean value){
		try {

			if (value) {// Start recording

				if (mPreview != null) {
					mRootView.removeAllViews();
					if (mPreview != null) {
						mPreview = null;
					}
				}
				initCamera();
			} else {
				if (AppShared.gOnTopCamEnable) {
					mRootView.removeAllViews();
					if (mPreview != null) {
						mPreview = null;
					}
				}
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}		
	}
	
	public static boolean IsDropboxLoggedIn() {
		// Check if the user has Dropbox linked
		boolean isLoggedIn = false;
		// Both conditions are required: a stored token pair and a successful authentication.
		// onCreate sets mSession when Dropbox notification is on, the only case that calls this.
		if (mSession.getAccessTokenPair() != null) {
			if (mSession.authenticationSuccessful()) {
				isLoggedIn = true;
			}
		}
		return isLoggedIn;
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		try {
			if (AppShared.gOnTopCamEnable) {						
				if (IsRecording) {
				}
			}
		} catch (Exception ex) {
			this.stopSelf();
		}

	}

	/**
	 * Returns early when AppShared.gActivity or the camera is null; the activity argument itself
	 * is not read. It also needs Gingerbread or later and a live preview camera before it changes
	 * anything.
	 */
	@SuppressLint("NewApi")
	public static void setCameraDisplayOrientation(Activity activity, int cameraId, Camera camera) {
	     try {
	    	 if(AppShared.gActivity == null || camera == null)
	    		 return;	
	    	 
	    	UtilGeneralHelper.LoadDeviceRotation(AppShared.gActivity);    	 
	    	
	    	// Build.VERSION.SDK is the release level as a string; CameraInfo and getCameraInfo
	    	// need Gingerbread or later.
	    	if(Integer.parseInt(Build.VERSION.SDK) >= Build.VERSION_CODES.GINGERBREAD && OnTopService.mPreview != null && Preview.mCamera != null){	    		
	    	
		         // The preview is stopped before orientation and parameters change, and restarted
		         // after a 200 ms pause.
		         Preview.mCamera.stopPreview();

		         android.hardware.Camera.CameraInfo info = new android.hardware.Camera.CameraInfo();
		         Camera.getCameraInfo(cameraId, info);
		
		         int result;
		         // Worked example: a front camera mounted at 270 with the device at 0 gives
		         // (270+0)%360 = 270, and after mirror compensation (360-270)%360 = 90. A back
		         // camera at 90 with the device turned 90 gives (90-90+360)%360 = 0.
		         if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
		             result = (info.orientation + AppShared.gDegrees) % 360;
		             result = (360 - result) % 360; // compensate the mirror
		         } else { // back-facing
		             result = (info.orientation - AppShared.gDegrees + 360) % 360;
		         }
		         
		         AppShared.CameraRotation = result;
		         
		         camera.setDisplayOrientation(result);
		         
		         // Parameters.setRotation sets the rotation written into captured pictures,
		         // separately from the on-screen preview rotation set above.
		         int imageRotation = UtilGeneralHelper.GetImageRotation(info, AppShared.gOrientation);
		         
		         Camera.Parameters parameters = Preview.mCamera.getParameters();
		         parameters.setRotation(imageRotation);
		         Preview.mCamera.setParameters(parameters);
		         
		         Thread.sleep(200);
		         Preview.mCamera.startPreview();	
		         // The detection rectangle is recomputed because it depends on the new
		         // orientation.
		         AppShared.DetectionAreaOrient = UtilGeneralHelper.GetDetectRectByOrientation();
	    	}
	    	
	    	
	     } catch (Exception ex) {
			 ex.printStackTrace();
	     }
	}    
	
	/**
	 * Counts cameras (at most one before Gingerbread). With two or more, CameraId cycles through 0
	 * and 1: from 1 it goes to 2 and wraps to 0. Otherwise it is forced to 0. Errors are
	 * swallowed.
	 */
	@SuppressLint("NewApi")
	public static void ChangeCamera() {
		try {
			int numberOfCameras = 0;
			if (Integer.parseInt(Build.VERSION.SDK) < Build.VERSION_CODES.GINGERBREAD) {
				PackageManager pm = AppShared.gContext.getPackageManager();
				if (pm.hasSystemFeature(PackageManager.FEATURE_CAMERA)) {
					numberOfCameras = 1;
				}
			} else {
				android.hardware.Camera.CameraInfo info = new android.hardware.Camera.CameraInfo();
				numberOfCameras = Camera.getNumberOfCameras();
			}

			if (numberOfCameras > 1) {
				AppShared.CameraId++;

				if (AppShared.CameraId > 1) {
					AppShared.CameraId = 0;
				}
				
				if (OnTopService.mPreview != null) {
					if (Preview.mCamera != null) {
						
						// The preview callback is cleared before release so no frame callback
						// reaches a released camera; the reference is then set to null so a new
						// Preview can open the other camera.
						Preview.mCamera.setPreviewCallback(null);
						Preview.mCamera.stopPreview();
						Preview.mCamera.release();
	                    Preview.mCamera = null;
	                    	                    
	                    if (mRootView.getChildCount() > 0) {
	                    	mRootView.removeAllViews();
	                    }
						
					}					
										
					mPreview = new Preview(AppShared.gContext);
					// The new preview is added only when the root is empty, so two previews are
					// never stacked.
					if (mRootView != null) {
						if (mRootView.getChildCount() == 0)
							mRootView.addView(mPreview);
					}	
				}
			} else {
				AppShared.CameraId = 0;
			}			
			
		} catch (Exception ex) {
		}
		
	}
	
	private void PrepareStart(){
        // Register a BroadcastReceiver for Screen On / Off to detect Screen Off and stop service when it occurring.        
        this.registScreenOnOffReceiver();        
	}
	
	/**
	 * Called from onDestroy. Clears the recording state, drops the preview, cancels the
	 * notification, releases the single wake-lock hold taken in onCreate, and unregisters the
	 * screen receiver. Any exception skips the remaining steps.
	 */
	private void PrepareStop(){
		try {
			if(IsRecording){
				IsRecording = false;				
				mBtnRecord.setImageBitmap(null);
				mBtnStopRecord.setEnabled(true);
				Thread.sleep(200);
			}
        	
        	if (mPreview != null) {
        		mPreview = null;
            }
        	
            if (mNM != null)
            	mNM.cancel(NOTIFICATION);

            if (mWakeLock != null)
            	mWakeLock.release();           
            
            this.unregistScreenOnOffReceiver();
		} catch (Exception e) {

		}
	}
	
	/**
	 * Refuses to start without SD card storage. Otherwise it picks time-lapse from preferences,
	 * resets the detection state and queues the start message after the self-timer delay; until
	 * that message arrives the status stays at PREDELAY. A non-numeric self-timer throws here, and
	 * the catch means no start message is queued.
	 */
	private static void StartDetection(){
		try {
			if (!UtilGeneralHelper.CheckSDCardIsAvailable()) {
				// SD Card is not available, show message to user.
				UtilGeneralHelper.ShowBadValueMessage(AppShared.gContext, "SD Card Error",
						"SD Card storage is not available, please make sure the SD Card is mounted on the device and try again.");
			} else {
				updateNotification("Service detection started.");
				
				if(AppShared.PrefTriggerMode.equalsIgnoreCase("time-lapse"))
					AppShared.TimeLapseRecord = true;
				else
					AppShared.TimeLapseRecord = false;
				
				AppShared.DetectMode = AppShared.DETECT_CONTINUOUS;
		
				InitDetectionProperties();
								
				// Start Camera captures frame.
				AppShared.DetectionPreDelay = Integer.parseInt(AppShared.PrefTriggerSelftimer) * 1000;
				AppShared.ProcessingStatus = AppShared.MESSAGE_PROCESS_DETECTION_PREDELAY;
				DetectionProcessHandler.sendEmptyMessageDelayed(AppShared.MESSAGE_PROCESS_START, AppShared.DetectionPreDelay);
				
				if(AppShared.TimeLapseRecord){
					Preview.TimeLapseRun();
				}
			}
		} catch (Exception ex) {

		}
	}
	
	/**
	 * Does nothing when the status is already NONE. Otherwise it asks Preview to stop any video
	 * with code -99, stops time-lapse, removes a start message still waiting out its pre-delay,
	 * and posts the end message that resets the status and UI.
	 */
	private static void StopDetection() {
		try {
			if (AppShared.ProcessingStatus != AppShared.MESSAGE_PROCESS_NONE) {
				if (AppShared.PrefTriggerOutput.equalsIgnoreCase("video")) {
					Preview.VideoRecordStopHandler.sendEmptyMessage(-99);
				}
				if(AppShared.TimeLapseRecord){					
					Preview.StopTimeLapse();
				}
				
				AppShared.StopDetetionProcess = true;
				DetectionProcessHandler.removeMessages(AppShared.MESSAGE_PROCESS_START);
				DetectionProcessHandler.sendEmptyMessage(AppShared.MESSAGE_PROCESS_END);
			}
        } catch (Exception ex) {

        }
	}
	
	/**
	 * Resets the shared detection state before each run: area, file paths, frame and video
	 * counters, thresholds, notification timers and pixel arrays. A sensitivity value other than
	 * high, medium or low keeps the thresholds from the previous run.
	 */
	private static void InitDetectionProperties(){
		try {
			AppShared.DetectionArea = new Rect(0, 0, AppShared.gPreviewWidth, AppShared.gPreviewHeight);
			AppShared.DetectionAreaOrient = UtilGeneralHelper.GetDetectRectByOrientation();
			AppShared.gDataProcessing = false;

			AppShared.CurrentBurstFolder = "";
			AppShared.gLastPhotoPath = "";
			AppShared.gVideoFilePath = "";

			AppShared.StopDetetionProcess = false;
			AppShared.gPreviewDataIntPrevious = null;
			AppShared.gPreviewDataIntFull = null;
			
			AppShared.FrameNumber = 0;
			AppShared.VideoCount = 0;
			AppShared.DetectionPreDelay = Integer.parseInt(AppShared.PrefTriggerSelftimer) * 1000;

			Preview.FrameDetectionResult = 0;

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

			// Example: a 320x240 area at medium sensitivity gives 76800 * 30 / 100 = 23040 changed
			// pixels needed for a detection.
			Preview.totalThreshold = AppShared.DetectionArea.width() * AppShared.DetectionArea.height() * Preview.totalThresholdPct / 100;

			if (AppShared.DetectMode == AppShared.DETECT_CONTINUOUS) {
				UtilGeneralHelper.PrepareRecordFolder();
			}

			AppShared.FrameBurstStart = System.currentTimeMillis();
			// ProcessDetection ignores changes until this time, which is the self-timer delay
			// after now.
			AppShared.DetectionStart = AppShared.FrameBurstStart + AppShared.DetectionPreDelay;	
			
			UtilNotification.TriggerStartTime = System.currentTimeMillis();
			UtilNotification.LastSendTime = 0;
			UtilNotification.NextSendTime = 0;
			UtilNotification.NewTriggerEvent = false;
			
			AppShared.gDetectionBitmapInt = new int[AppShared.DetectionArea.width() * AppShared.DetectionArea.height()];
			AppShared.gDetectionBitmapIntPrev = new int[AppShared.DetectionArea.width() * AppShared.DetectionArea.height()];

		} catch (Exception ex) {
			 ex.printStackTrace();
		}
	}
	
	/**
	 * Ends the session when a stop was requested. Otherwise it sets a pre-delay of at least 5
	 * seconds, posts the start message at once and rebuilds the camera preview. For example, a
	 * self-timer of "2" becomes 5000 ms. The argument is not read.
	 */
	public static void StartVideoDetectionSession(int value){
		try {
			if(UtilGeneralHelper.CheckSDCardIsAvailable() == false){
				return;				
			}
			
			if (AppShared.StopDetetionProcess) {
				DetectionProcessHandler.sendEmptyMessage(AppShared.MESSAGE_PROCESS_END);
			} else {
				int delay = Integer.parseInt(AppShared.PrefTriggerSelftimer);
				
				if(delay < 5)
					delay = 5;
				
				AppShared.DetectionPreDelay = delay * 1000;
				DetectionProcessHandler.sendEmptyMessage(AppShared.MESSAGE_PROCESS_START);
				
				if (Preview.mCamera == null) {
					SetCameraPreviewStatus(true);
				} else {
					SetCameraPreviewStatus(true);
				}
			}

			
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Example: FrameNumber 12 shows "12 photos", or "12 Timelapse" during a time-lapse run.
	 */
	private static void SetPhotoSavedCounts(){		
		try {
			
			String msg = String.valueOf(AppShared.FrameNumber) + ((AppShared.TimeLapseRecord) ? " Timelapse" : " photos");
			updateNotification(msg);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	private static void SetVideoSavedMsg(){
		try {
			
	        String msg = String.valueOf(AppShared.VideoCount) + " videos";
	        updateNotification(msg);
		} catch (Exception e) {
			e.printStackTrace();
		}		
	}
	
	/**
	 * True gives the idle look with the hide button disabled; false shows the stop image and
	 * enables the hide button.
	 */
	public static void ToggleRecordButtonStatus(boolean value){
		
		if(value){
			mBtnRecord.setImageBitmap(null);
			mBtnStopRecord.setEnabled(false);
		}
		else{
			mBtnRecord.setImageResource(R.drawable.img_stop);
			mBtnStopRecord.setEnabled(true);			
		}
	}
	
	/**
	 * Registered on the application context, so PrepareStop unregisters it there. Screen-on is
	 * delivered but not handled. Screen-off acts only on the camera layout: it stops recording and
	 * the recorder, releases the camera, removes the overlay and stops the service.
	 */
	private void registScreenOnOffReceiver() {
	    IntentFilter theFilter = new IntentFilter();
	    /** System Defined Broadcast */
	    theFilter.addAction(Intent.ACTION_SCREEN_ON);
	    theFilter.addAction(Intent.ACTION_SCREEN_OFF);

	    mScreenOffReceiver = new BroadcastReceiver() {

	        @Override
	        public void onReceive(Context context, Intent intent) {
	        	// Screen-off ends an active recording and removes the overlay.
	        	if (intent.getAction().equals(Intent.ACTION_SCREEN_OFF)) {	        		
	        		try {
						if (AppShared.gOnTopCamEnable) {
							if (IsRecording) {
								IsRecording = false;
							
								mBtnRecord.setImageBitmap(null);
								StopDetection();
								try {
							        // stop() throws when the recorder is not recording; this inner
							        // catch keeps the overlay removal below running.
							        if (Preview.mMediaRecorder != null) Preview.mMediaRecorder.stop();
							        
							        if (Preview.mMediaRecorder != null) {
								        Preview.mMediaRecorder.reset();   // clear recorder configuration
								        Preview.mMediaRecorder.release(); // release the recorder object
								        Preview.mMediaRecorder = null;
								        Preview.mCamera.lock();           // take camera access back from MediaRecorder
							        }
							        
							        if(mPreview != null){
										if (Preview.mCamera != null) {
											Preview.mCamera.stopPreview();
											Preview.mCamera.release();
											Preview.mCamera = null;
										}
										mPreview = null;
									}
									
									ToggleRecordButtonStatus(true);
								} catch (Exception e) {
									
							    }
								mBtnStopRecord.setEnabled(true);	
							}							
							// Runs whether or not recording was active, so any screen-off on the
							// camera layout closes the overlay.
							mRootView.removeAllViews();							
							OnTopService.wm.removeView(myView);
							OnTopService.wm = null;
							
							OnTopService.this.stopSelf();
							AppShared.gOnTopServiceStatus = AppShared.ON_TOP_SERVICE_STOPPED;
						}        			
					} catch (Exception e) {
						// Even a failed cleanup still requests the service stop.
						OnTopService.this.stopSelf();
					}
	        	}	            
	        }
	    };
	    getApplicationContext().registerReceiver(mScreenOffReceiver, theFilter);
	}

	private void unregistScreenOnOffReceiver() {
        // Only the newer branch tolerates a receiver that was never registered; after a successful
        // unregister the reference is kept.
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.ECLAIR_MR1) {

            try {
                getApplicationContext().unregisterReceiver(mScreenOffReceiver);
            } catch (IllegalArgumentException e) {
                // receiver was not registered
                mScreenOffReceiver = null;
            }

        } else {
            getApplicationContext().unregisterReceiver(mScreenOffReceiver);
            mScreenOffReceiver = null;
        }
	}
	
	//region Update Preview Image Functions
	
	public static void UpdatePreviewImage(){
		
		try {
			if (mPreviewImage == null) {
			}

			// Conversion is queued only when a preview bitmap exists; otherwise the update message
			// is dropped.
			if (AppShared.gPreviewImage != null) {
				RunCreateDetectionBitmaps();
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}
	
	public static void CreateDetectionBitmaps() {
		try {
			// The finally block always clears this flag and posts the overlay message, so
			// ProcessDetection runs after every conversion attempt, even a failed one.
			CreateDetectionBitmapRunning = true;
				if (AppShared.gDetectionBitmapInt == null) {
					AppShared.gDetectionBitmapInt = new int[AppShared.DetectionArea.width()
							* AppShared.DetectionArea.height()];
					AppShared.gDetectionBitmapIntPrev = new int[AppShared.DetectionArea.width()
							* AppShared.DetectionArea.height()];									
				}

				// keep the previous grayscale frame for comparison
				if (AppShared.gDetectionBitmapGray != null) {
					// The current grayscale pixels must be copied into the previous-frame array
					// before the grayscale bitmap is replaced below; otherwise both arrays would
					// hold the same frame and no change could be found.
					if (AppShared.gDetectionBitmapIntPrev.length != (AppShared.gDetectionBitmapGray
							.getWidth() * AppShared.gDetectionBitmapGray.getHeight())) {
						AppShared.gDetectionBitmapIntPrev = new int[AppShared.gDetectionBitmapGray
								.getWidth() * AppShared.gDetectionBitmapGray.getHeight()];
					}
					AppShared.gDetectionBitmapGray.getPixels(
							AppShared.gDetectionBitmapIntPrev,
							0,
							AppShared.gDetectionBitmapGray.getWidth(),
							0,
							0,
							AppShared.gDetectionBitmapGray.getWidth(),
							AppShared.gDetectionBitmapGray.getHeight());
				}

				AppShared.gDetectionBitmap = AppShared.gPreviewImage;
				AppShared.gDetectionBitmapGray = UtilGeneralHelper.getGrayscaleFiltered(
						AppShared.gDetectionBitmap, AppShared.gDetectionBitmapGray);

				if (AppShared.gDetectionBitmapGray != null) {
					// The array is resized to the grayscale bitmap when the sizes differ, so the
					// first frame after a size change does not match the previous array and
					// ProcessDetection skips it.
					if (AppShared.gDetectionBitmapInt.length != (AppShared.gDetectionBitmapGray
							.getWidth() * AppShared.gDetectionBitmapGray.getHeight())) {
						AppShared.gDetectionBitmapInt = new int[AppShared.gDetectionBitmapGray
								.getWidth() * AppShared.gDetectionBitmapGray.getHeight()];
					}
					AppShared.gDetectionBitmapGray.getPixels(
							AppShared.gDetectionBitmapInt,
							0,
							AppShared.gDetectionBitmapGray.getWidth(),
							0,
							0,
							AppShared.gDetectionBitmapGray.getWidth(),
							AppShared.gDetectionBitmapGray.getHeight());
				}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			CreateDetectionBitmapRunning = false;
			PreviewImageHandler.sendEmptyMessage(AppShared.MESSAGE_PREVIEW_OVERLAY);
		}
	}
	
	/**
	 * Runs only when no conversion is active, and removes any queued runnable first, so at most
	 * one conversion is waiting at a time.
	 */
	public static void RunCreateDetectionBitmaps() {
		try {
			if (CreateDetectionBitmapRunning == false) {
					CreateDetectionBitmapHandler.removeCallbacks(CreateDetectionBitmapRunnable);					
					CreateDetectionBitmapHandler.post(CreateDetectionBitmapRunnable);				
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	public static void ProcessDetection(){
		
		try {			
			// Frames are compared only when both arrays have the same length.
			if (AppShared.gDetectionBitmapInt.length == AppShared.gDetectionBitmapIntPrev.length) {
				int totalPixelsChange = 0;

				AppShared.gImageChanged = false;
				
				for (int i = 0; i < AppShared.gDetectionBitmapInt.length; i++) {
					if (HasPixelChanged(AppShared.gDetectionBitmapInt[i], AppShared.gDetectionBitmapIntPrev[i]))
					{
						totalPixelsChange++;
					}
				}
				
				// A change is reported to Preview only outside time-lapse, after the pre-delay
				// deadline, while no saved data is being processed, and while the status is
				// neither NONE nor PREDELAY. The status becomes DETECTED first.
				if (totalPixelsChange >= Preview.totalThreshold) {
					AppShared.gImageChanged = true;
					
					if (AppShared.TimeLapseRecord == false) {
						if (System
								.currentTimeMillis() >= AppShared.DetectionStart) {
						
							if (AppShared.gDataProcessing == false && AppShared.ProcessingStatus != AppShared.MESSAGE_PROCESS_NONE
									&& AppShared.ProcessingStatus != AppShared.MESSAGE_PROCESS_DETECTION_PREDELAY) {
								AppShared.ProcessingStatus = AppShared.MESSAGE_PROCESS_DETECTION_DETECTED;
								Preview.DetectionResultHandler
										.sendEmptyMessage(AppShared.MESSAGE_PROCESS_DETECTION_DETECTED);
							}
						}
					}							
				}
			}
		} catch (Exception e) {
			 e.printStackTrace();
		}
		
	}
	
	/**
	 * A pixel counts as changed when any one channel differs by at least pixelThreshold. Example
	 * with threshold 25: previous red 100 and current 120 differ by 20, not enough; current 130
	 * differs by 30, enough.
	 */
	public static boolean HasPixelChanged(int currentPixel, int previousPixel) {
		boolean result = false;
		try {
			boolean redChanged = (Math.abs(Color.red(currentPixel) - Color.red(previousPixel)) >= Preview.pixelThreshold);
			boolean greenChanged = (Math.abs(Color.green(currentPixel) - Color.green(previousPixel)) >= Preview.pixelThreshold);
			boolean blueChanged = (Math.abs(Color.blue(currentPixel) - Color.blue(previousPixel)) >= Preview.pixelThreshold);

			if (redChanged | greenChanged | blueChanged) {
				result = true;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}
	
	/**
	 * Keeps the saturation, value and alpha of the input colour and replaces only its hue.
	 * Example: opaque pure red with hue 120 becomes opaque pure green.
	 */
	public static int ChangeHue(int color, float hue, int alpha) {
		// Change Hue
		float[] hsv = new float[3];
		Color.colorToHSV(color, hsv);
		hsv[0] = hue;

		// Pull alpha from original color
		int result = Color.HSVToColor(Color.alpha(color), hsv);

		return result;
	}
	
	//endregion Update Preview Images Functions

}
