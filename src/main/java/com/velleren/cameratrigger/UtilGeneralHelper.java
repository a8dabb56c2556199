package com.velleren.cameratrigger;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.hardware.Camera;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.format.DateFormat;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.MenuItem;
import android.view.OrientationEventListener;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.MimeTypeMap;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

import androidx.documentfile.provider.DocumentFile;

import com.android.vending.billing.IabHelper;
import com.android.vending.billing.IabResult;
import com.android.vending.billing.Purchase;
import com.dropbox.client2.android.AndroidAuthSession;
import com.dropbox.client2.session.AccessTokenPair;
import com.dropbox.client2.session.AppKeyPair;
import com.dropbox.client2.session.Session;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

/**
 * Static helpers shared by the screens, the preview and the services. Most of them read or fill
 * the fields of AppShared, so they work on whatever state the caller left there.
 */
public class UtilGeneralHelper {

	private static final String DROPBOX_APP_KEY = "YOUR_DROPBOX_APP_KEY";
	private static final String DROPBOX_APP_SECRET = "YOUR_DROPBOX_APP_SECRET";
	// The Dropbox access tokens are kept apart from the default preferences.
	private static final String DROPBOX_PREFS_NAME = "dropbox_prefs";
	private static final String DROPBOX_ACCESS_KEY_NAME = "ACCESS_KEY";
	private static final String DROPBOX_ACCESS_SECRET_NAME = "ACCESS_SECRET";

	// sub folders of the app root folder, both on the card and in a user folder
	private static final String[] AppSubFolders = {AppShared.PreviewRecordFolderName, AppShared.ThumbFolderName,
			AppShared.TempFolderName, AppShared.ImageFolderName, AppShared.VideoFolderName};

	// ----------------------------------------------------------------------------------------------------
	// preferences
	// ----------------------------------------------------------------------------------------------------

	/**
	 * Fills every AppShared.Pref* field from the default preferences. List preferences store
	 * strings, so the interval is parsed and the detection area "left,top,right,bottom" becomes
	 * AppShared.DetectionArea.
	 */
	public static void LoadPreferenceSetting(Context context) {
		try {
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
			AppShared.gPreferences = prefs;

			AppShared.PrefNotifyEmail = prefs.getBoolean(AppShared.PREF_NOTIFICATION_EMAIL_KEY, false);
			AppShared.PrefNotifyDropbox = prefs.getBoolean(AppShared.PREF_NOTIFICATION_DROPBOX_KEY, false);
			AppShared.PrefNotifyTimelapse = prefs.getBoolean(AppShared.PREF_NOTIFICATION_TIMELAPSE_KEY, false);
			AppShared.PrefAttachImage = prefs.getBoolean(AppShared.PREF_NOTIFICATION_ATTACH_IMAGE_KEY, false);
			AppShared.PrefNotifyDrive = prefs.getBoolean(AppShared.PREF_NOTIFICATION_DRIVE_KEY, false);
			AppShared.PrefNotifyDriveVideo = prefs.getBoolean(AppShared.PREF_NOTIFICATION_DRIVE_VIDEO_KEY, false);
			AppShared.PrefEmailAddress = prefs.getString(AppShared.PREF_NOTIFICATION_EMAIL_ADDRESS_KEY, "");
			AppShared.PrefPassword = prefs.getString(AppShared.PREF_NOTIFICATION_PASSWORD_KEY, "");
			AppShared.PrefRecipients = prefs.getString(AppShared.PREF_NOTIFICATION_RECIPIENTS_KEY, "");
			AppShared.PrefSmtpHost = prefs.getString(AppShared.PREF_NOTIFICATION_SMTP_HOST_KEY, AppShared.PrefSmtpHostDefault);
			AppShared.PrefSmtpPort = prefs.getString(AppShared.PREF_NOTIFICATION_SMTP_PORT_KEY, AppShared.PrefSmtpPortDefault);
			AppShared.PrefSmtpSsl = prefs.getBoolean(AppShared.PREF_NOTIFICATION_SMTP_SSL_KEY, AppShared.PrefSmtpSslDefault);
			AppShared.PrefUserFolder = prefs.getString(AppShared.PREF_USER_FOLDER_KEY, "");
			AppShared.PrefPlaySound = prefs.getBoolean(AppShared.PREF_PLAY_SOUND_KEY, false);
			AppShared.PrefAppAutoStart = prefs.getBoolean(AppShared.PREF_APP_AUTO_START_KEY, false);
			AppShared.PrefAppAutoStartBegin = prefs.getString(AppShared.PREF_APP_AUTO_START_BEGIN_KEY, "00:01");
			AppShared.PrefAppAutoStartEnd = prefs.getString(AppShared.PREF_APP_AUTO_START_END_KEY, "23:59");
			AppShared.PrefTimelapseAutoCamera = prefs.getBoolean(AppShared.PREF_TIMELAPSE_AUTO_CAMERA_KEY, true);

			AppShared.PrefPictureSize = prefs.getString(AppShared.PREF_PICTURE_SIZE_KEY, AppShared.PrefPictureSizeDefault);
			AppShared.PrefPreviewSize = prefs.getString(AppShared.PREF_PREVIEW_SIZE_KEY, AppShared.PrefPreviewSizeDefault);
			AppShared.PrefJpegQuality = prefs.getString(AppShared.PREF_JPEG_QUALITY_KEY, AppShared.PrefJpegQualityDefault);
			AppShared.PrefVideoSize = prefs.getString(AppShared.PREF_VIDEO_SIZE_KEY, AppShared.PrefVideoSizeDefault);
			AppShared.PrefVideoDuration = prefs.getString(AppShared.PREF_VIDEO_DURATION_KEY, AppShared.PrefVideoDurationDefault);
			AppShared.PrefTimelapseInterval = prefs.getString(AppShared.PREF_TIME_LAPSE_INTERVAL_KEY, AppShared.PrefTimelapseIntervalDefault);
			AppShared.PrefFlashMode = prefs.getString(AppShared.PREF_CAMERA_FLASH_MODE_KEY, AppShared.PrefFlashModeDefault);
			AppShared.PrefFocusMode = prefs.getString(AppShared.PREF_CAMERA_FOCUS_MODE_KEY, AppShared.PrefFocusModeDefault);
			AppShared.PrefTriggerMode = prefs.getString(AppShared.PREF_TRIGGER_MODE_KEY, AppShared.PrefTriggerModeDefault);
			AppShared.PrefTriggerOutput = prefs.getString(AppShared.PREF_TRIGGER_OUTPUT_KEY, AppShared.PrefTriggerOutputDefault);
			AppShared.PrefTriggerSelftimer = prefs.getString(AppShared.PREF_TRIGGER_SELFTIMER_KEY, AppShared.PrefTriggerSelftimerDefault);
			AppShared.PrefTriggerSensitivity = prefs.getString(AppShared.PREF_TRIGGER_SENSITIVITY_KEY, AppShared.PrefTriggerSensitivityDefault);

			// The parsed values come last, so a bad stored value leaves the fields above loaded.
			AppShared.PrefNotificationInterval = Integer.parseInt(prefs.getString(AppShared.PREF_NOTIFICATION_INTERVAL_KEY, "600").trim());

			// An area the user never placed is left to the overlay's own layout.
			AppShared.PrefDetectionArea = prefs.getString(AppShared.PREF_DETECTION_AREA_KEY, "1,1,1,1");
			String[] area = AppShared.PrefDetectionArea.split(",");
			if (area.length == 4 && prefs.contains(AppShared.PREF_DETECTION_AREA_KEY)) {
				AppShared.DetectionArea = new Rect(Integer.parseInt(area[0].trim()), Integer.parseInt(area[1].trim()),
						Integer.parseInt(area[2].trim()), Integer.parseInt(area[3].trim()));
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public static void SavePreferenceSetting(Context context, String key, String value) {
		try {
			SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
			editor.putString(key, value);
			editor.commit();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	// ----------------------------------------------------------------------------------------------------
	// folders
	// ----------------------------------------------------------------------------------------------------

	/**
	 * Creates RootFolder and its records, thumbs, temp, images and videos folders when missing.
	 */
	public static boolean CheckAndCreateAppFolders() {
		boolean result = false;

		try {
			File root = new File(AppShared.RootFolder);
			if (!root.exists()) root.mkdirs();
			result = root.isDirectory();

			for (String name : AppSubFolders) {
				result &= CheckAndCreateSubFolder(AppShared.RootFolder, name);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		return result;
	}

	public static boolean CheckAndCreateSubFolder(String parentFolder, String folderName) {
		boolean result = false;

		try {
			File folder = new File(parentFolder, folderName);
			if (!folder.exists()) folder.mkdirs();
			result = folder.isDirectory();
		} catch (Exception e) {
			e.printStackTrace();
		}

		return result;
	}

	/**
	 * A new burst folder name: "Rec-" and the time to the second, in the form Preview uses for
	 * its file names, e.g. "Rec-2024-05-01-03-04-05-PM".
	 */
	private static String NewRecordFolderName() {
		return AppShared.RecordFolderPrefix + DateFormat.format("yyyy-MM-dd-hh-mm-ss-aa", new Date()).toString().replace(" ", "-");
	}

	/**
	 * Names a new AppShared.CurrentBurstFolder and creates it under RootFolder/records.
	 */
	public static void PrepareRecordFolder() {
		try {
			AppShared.CurrentBurstFolder = NewRecordFolderName();
			File folder = new File(AppShared.RootFolder + AppShared.PreviewRecordFolderName, AppShared.CurrentBurstFolder);
			folder.mkdirs();
			AppShared.CurrentBurstFolderPath = folder.getAbsolutePath();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Same as PrepareRecordFolder, inside the records folder of the user folder
	 * (AppShared.PrefUserFolder, a document tree uri).
	 */
	public static void PrepareRecordUserFolder() {
		try {
			AppShared.CurrentBurstFolder = NewRecordFolderName();
			CheckAndCreateUserFolders(AppShared.PrefUserFolder);
			DocumentFile root = DocumentFile.fromTreeUri(AppShared.gContext, Uri.parse(AppShared.PrefUserFolder));
			AppShared.gCurrentRecordingFolder = CreateNewUserFolder(root.findFile(AppShared.PreviewRecordFolderName), AppShared.CurrentBurstFolder);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public static boolean CheckAndCreateUserFolders(String userFolder) {
		boolean result = false;

		try {
			DocumentFile root = DocumentFile.fromTreeUri(AppShared.gContext, Uri.parse(userFolder));
			result = true;
			for (String name : AppSubFolders) {
				result &= (CreateNewUserFolder(root, name) != null);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		return result;
	}

	/**
	 * Returns the folder of that name under parent, creating it when missing; null on failure.
	 */
	public static DocumentFile CreateNewUserFolder(DocumentFile parent, String folderName) {
		DocumentFile folder = null;

		try {
			folder = parent.findFile(folderName);
			if (folder == null) {
				folder = parent.createDirectory(folderName);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		return folder;
	}

	public static boolean isUserFolderMode() {
		return AppShared.PrefUserFolder != null && AppShared.PrefUserFolder.length() > 0;
	}

	public static boolean isUserFolderAvailable(String userFolder) {
		boolean result = false;

		try {
			DocumentFile root = DocumentFile.fromTreeUri(AppShared.gContext, Uri.parse(userFolder));
			result = root != null && root.exists() && root.canWrite();
		} catch (Exception e) {
			e.printStackTrace();
		}

		return result;
	}

	public static boolean CheckSDCardIsAvailable() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	// ----------------------------------------------------------------------------------------------------
	// display and camera
	// ----------------------------------------------------------------------------------------------------

	public static void LoadDisplayWidthHeight(Activity activity) {
		try {
			DisplayMetrics metrics = new DisplayMetrics();
			activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
			AppShared.DisplayWidth = metrics.widthPixels;
			AppShared.DisplayHeight = metrics.heightPixels;
			AppShared.DisplayOrientation = (metrics.widthPixels > metrics.heightPixels)
					? Configuration.ORIENTATION_LANDSCAPE : Configuration.ORIENTATION_PORTRAIT;
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Keeps the display rotation in AppShared.gRotation and as degrees in AppShared.gDegrees.
	 */
	public static void LoadDeviceRotation(Activity activity) {
		try {
			int rotation = activity.getWindowManager().getDefaultDisplay().getRotation();
			int degrees = 0;
			switch (rotation) {
			case Surface.ROTATION_90:
				degrees = 90;
				break;
			case Surface.ROTATION_180:
				degrees = 180;
				break;
			case Surface.ROTATION_270:
				degrees = 270;
				break;
			}
			AppShared.gRotation = rotation;
			AppShared.gDegrees = degrees;
			AppShared.gDeviceUpsideDown = (rotation == Surface.ROTATION_180);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * dp to pixels. Static initialisers call this before any context is set, so a null context
	 * uses the system resources.
	 */
	public static int GetDisplayPixel(Context context, int dp) {
		Resources res = (context != null) ? context.getResources() : Resources.getSystem();
		return (int) (dp * res.getDisplayMetrics().density + 0.5f);
	}

	/**
	 * The rotation for Camera.Parameters.setRotation from the device orientation (0 to 359, or
	 * unknown, which counts as 0) rounded to a quarter turn.
	 */
	public static int GetImageRotation(Camera.CameraInfo info, int orientation) {
		if (orientation == OrientationEventListener.ORIENTATION_UNKNOWN) orientation = 0;
		orientation = (orientation + 45) / 90 * 90;

		if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
			return (info.orientation - orientation + 360) % 360;
		}
		return (info.orientation + orientation) % 360;
	}

	/**
	 * Lets the camera view fill its parent again after a configuration change.
	 */
	public static void ResetCameraViewLayout(FrameLayout layout) {
		try {
			ViewGroup.LayoutParams params = layout.getLayoutParams();
			params.width = ViewGroup.LayoutParams.MATCH_PARENT;
			params.height = ViewGroup.LayoutParams.MATCH_PARENT;
			layout.setLayoutParams(params);
			layout.requestLayout();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Reads the supported sizes and modes of the open camera (Preview.mCamera), or of camera
	 * AppShared.CameraId opened just for this, into the AppShared lists and "WIDTHxHEIGHT" arrays.
	 */
	public static void GetCameraParameters(Context context) {
		Camera camera = Preview.mCamera;
		boolean opened = false;

		try {
			if (camera == null) {
				camera = Camera.open(AppShared.CameraId);
				opened = true;
			}
			Camera.Parameters parameters = camera.getParameters();
			AppShared.gCameraParameters = parameters;

			AppShared.gPhotoSizes = parameters.getSupportedPictureSizes();
			AppShared.gPreviewSizes = new ArrayList<Camera.Size>(parameters.getSupportedPreviewSizes());
			AppShared.gVideoSizes = parameters.getSupportedVideoSizes();
			// null means video uses the preview sizes
			if (AppShared.gVideoSizes == null) AppShared.gVideoSizes = AppShared.gPreviewSizes;
			AppShared.gFocusModes = parameters.getSupportedFocusModes();
			AppShared.gFlashModes = parameters.getSupportedFlashModes();

			AppShared.gPhotoSizeValues = SizesToValues(AppShared.gPhotoSizes);
			AppShared.gVideoSizeValues = SizesToValues(AppShared.gVideoSizes);
			AppShared.gPreviewSizeValues = SizesToValues(AppShared.gPreviewSizes);
			AppShared.gFocusModeValues = (AppShared.gFocusModes == null) ? null : AppShared.gFocusModes.toArray(new String[0]);
			AppShared.gFlashModeValues = (AppShared.gFlashModes == null) ? null : AppShared.gFlashModes.toArray(new String[0]);
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (opened && camera != null) camera.release();
		}
	}

	private static String[] SizesToValues(List<Camera.Size> sizes) {
		if (sizes == null) return null;

		String[] values = new String[sizes.size()];
		for (int i = 0; i < values.length; i++) {
			values[i] = sizes.get(i).width + "x" + sizes.get(i).height;
		}
		return values;
	}

	/**
	 * For systems without getSupportedVideoSizes: the given sizes that the video size list
	 * (entry values "WIDTHxHEIGHT") names, or null when none match so callers fall back to the
	 * preview sizes. A null context reads AppShared.gResources.
	 */
	public static List<Camera.Size> CreateVideoSizesCommon(int entriesResId, int entryValuesResId, List<Camera.Size> sizes, Context context) {
		List<Camera.Size> result = new ArrayList<Camera.Size>();

		try {
			Resources res = (context != null) ? context.getResources() : AppShared.gResources;
			List<String> values = Arrays.asList(res.getStringArray(entryValuesResId));
			for (Camera.Size size : sizes) {
				if (values.contains(size.width + "x" + size.height)) result.add(size);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		return result.isEmpty() ? null : result;
	}

	// ----------------------------------------------------------------------------------------------------
	// detection images
	// ----------------------------------------------------------------------------------------------------

	/**
	 * NV21 (the camera preview format) to ARGB pixels. out must hold width * height ints.
	 */
	public static void decodeYUV(int[] out, byte[] nv21, int width, int height) {
		int frameSize = width * height;

		for (int j = 0, yp = 0; j < height; j++) {
			int uvp = frameSize + (j >> 1) * width;
			int u = 0;
			int v = 0;
			for (int i = 0; i < width; i++, yp++) {
				int y = (0xff & nv21[yp]) - 16;
				if (y < 0) y = 0;
				// one V,U pair serves two pixels across and two rows down
				if ((i & 1) == 0) {
					v = (0xff & nv21[uvp++]) - 128;
					u = (0xff & nv21[uvp++]) - 128;
				}
				int y1192 = 1192 * y;
				int r = y1192 + 1634 * v;
				int g = y1192 - 833 * v - 400 * u;
				int b = y1192 + 2066 * u;
				r = Math.max(0, Math.min(r, 262143));
				g = Math.max(0, Math.min(g, 262143));
				b = Math.max(0, Math.min(b, 262143));
				out[yp] = 0xff000000 | ((r << 6) & 0xff0000) | ((g >> 2) & 0xff00) | ((b >> 10) & 0xff);
			}
		}
	}

	public static Bitmap FlipBitmap(Bitmap src, boolean horizontal, boolean vertical) {
		Matrix matrix = new Matrix();
		matrix.preScale(horizontal ? -1.0f : 1.0f, vertical ? -1.0f : 1.0f);
		return Bitmap.createBitmap(src, 0, 0, src.getWidth(), src.getHeight(), matrix, false);
	}

	/**
	 * Rotates src into AppShared.RotateImage; false leaves RotateImage as it was.
	 */
	public static boolean RotatePreview(Bitmap src, int degrees) {
		try {
			Matrix matrix = new Matrix();
			matrix.postRotate(degrees);
			AppShared.RotateImage = Bitmap.createBitmap(src, 0, 0, src.getWidth(), src.getHeight(), matrix, false);
			return true;
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
	}

	/**
	 * The scaled detection frame is gDesiredScaledWidth wide with the preview's aspect.
	 * gDetectionBitmapRatio turns overlay (AreaDetectorView) pixels into scaled frame pixels; it
	 * is the smaller of the two axis ratios, so any area inside the overlay stays inside the frame.
	 */
	public static void PrepareScaledSizesForDetection() {
		try {
			AppShared.gPreviewWidthScaled = AppShared.gDesiredScaledWidth;
			AppShared.gPreviewHeightScaled = (AppShared.gPreviewWidth > 0)
					? AppShared.gDesiredScaledWidth * AppShared.gPreviewHeight / AppShared.gPreviewWidth
					: AppShared.gDesiredScaledWidth * 3 / 4;

			int viewWidth = (AreaDetectorView.Width > 0) ? AreaDetectorView.Width : AppShared.DisplayWidth;
			int viewHeight = (AreaDetectorView.Height > 0) ? AreaDetectorView.Height : AppShared.DisplayHeight;
			AppShared.gDetectionBitmapRatio = Math.min((float) AppShared.gPreviewWidthScaled / viewWidth,
					(float) AppShared.gPreviewHeightScaled / viewHeight);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public static Bitmap GetScaledBitmapForDetection(Bitmap src) {
		if (src == null) return null;

		// surfaceChanged prepares the sizes; a frame before that prepares them here.
		if (AppShared.gPreviewWidthScaled == 0) PrepareScaledSizesForDetection();
		return Bitmap.createScaledBitmap(src, AppShared.gPreviewWidthScaled, AppShared.gPreviewHeightScaled, false);
	}

	/**
	 * Cuts AppShared.DetectionArea times gDetectionBitmapRatio out of the scaled frame; a frame of
	 * another width (the full preview) gets the ratio scaled to it. The cut is kept inside the
	 * frame.
	 */
	public static Bitmap GetBitmapForDetectionArea(Bitmap src) {
		if (src == null) return null;

		float ratio = AppShared.gDetectionBitmapRatio;
		if (AppShared.gPreviewWidthScaled > 0 && src.getWidth() != AppShared.gPreviewWidthScaled) {
			ratio = ratio * src.getWidth() / AppShared.gPreviewWidthScaled;
		}
		Rect area = AppShared.DetectionArea;
		int left = Math.max(0, Math.min((int) (area.left * ratio), src.getWidth() - 1));
		int top = Math.max(0, Math.min((int) (area.top * ratio), src.getHeight() - 1));
		int width = Math.max(1, Math.min((int) (area.width() * ratio), src.getWidth() - left));
		int height = Math.max(1, Math.min((int) (area.height() * ratio), src.getHeight() - top));

		return Bitmap.createBitmap(src, left, top, width, height);
	}

	/**
	 * brightness and contrast are percent (100 leaves the image as it is). Contrast stretches
	 * around mid gray, then brightness scales the result. dst is reused when it fits.
	 */
	public static Bitmap getBrightnessContrastFiltered(Bitmap src, Bitmap dst, float brightness, float contrast) {
		float scale = contrast / 100f;
		float translate = (1f - scale) * 128f;
		ColorMatrix matrix = new ColorMatrix(new float[] {
				scale, 0, 0, 0, translate,
				0, scale, 0, 0, translate,
				0, 0, scale, 0, translate,
				0, 0, 0, 1, 0 });
		ColorMatrix brightnessMatrix = new ColorMatrix();
		float b = brightness / 100f;
		brightnessMatrix.setScale(b, b, b, 1f);
		matrix.postConcat(brightnessMatrix);

		return DrawFiltered(src, dst, matrix);
	}

	public static Bitmap getGrayscaleFiltered(Bitmap src, Bitmap dst) {
		ColorMatrix matrix = new ColorMatrix();
		matrix.setSaturation(0);

		return DrawFiltered(src, dst, matrix);
	}

	private static Bitmap DrawFiltered(Bitmap src, Bitmap dst, ColorMatrix matrix) {
		if (src == null) return dst;

		if (dst == null || !dst.isMutable() || dst.getWidth() != src.getWidth() || dst.getHeight() != src.getHeight()) {
			dst = Bitmap.createBitmap(src.getWidth(), src.getHeight(), Bitmap.Config.ARGB_8888);
		}
		Canvas canvas = new Canvas(dst);
		Paint paint = new Paint();
		paint.setColorFilter(new ColorMatrixColorFilter(matrix));
		canvas.drawBitmap(src, 0, 0, paint);

		return dst;
	}

	/**
	 * DetectionArea as it lies in the frame for the current display: the frame keeps the camera's
	 * landscape order, so on a portrait display the area turns a quarter (x, y -> height - y, x).
	 */
	public static Rect GetDetectRectByOrientation() {
		Rect area = AppShared.DetectionArea;

		if (AppShared.DisplayHeight > AppShared.DisplayWidth) {
			AppShared.DetectionAreaOrientPort = new Rect(AppShared.gPreviewHeight - area.bottom, area.left,
					AppShared.gPreviewHeight - area.top, area.right);
			return AppShared.DetectionAreaOrientPort;
		}
		return new Rect(area);
	}

	// ----------------------------------------------------------------------------------------------------
	// images for lists
	// ----------------------------------------------------------------------------------------------------

	private static boolean IsVideoFile(String path) {
		String name = path.toLowerCase();
		return name.endsWith(".mp4") || name.endsWith(".mov") || name.endsWith(".avi") || name.endsWith(".wmv") || name.endsWith(".3gp");
	}

	/**
	 * An image decoded at least size pixels on each side (a power of two sample), or a video's
	 * thumbnail.
	 */
	public static Bitmap GetImageForFolderList(String path, int size) {
		return DecodeSampledImage(path, size, size);
	}

	/**
	 * An image decoded at least width pixels wide, or a video's thumbnail.
	 */
	public static Bitmap GetImageForPlayer(String path, int width) {
		return DecodeSampledImage(path, width, 0);
	}

	private static Bitmap DecodeSampledImage(String path, int width, int height) {
		try {
			if (IsVideoFile(path)) {
				return ThumbnailUtils.createVideoThumbnail(path, MediaStore.Images.Thumbnails.MINI_KIND);
			}
			int sample = GetBitmapScaleForPlayerCustom(path, width, height);
			return BitmapFactory.decodeFile(path, AppShared.GetNewBitmapOptions(sample));
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * The largest power-of-two inSampleSize that keeps the image at least width x height (a
	 * height of 0 checks the width only). Example: 2048x1536 for 320x240 gives 4.
	 */
	public static int GetBitmapScaleForPlayerCustom(String path, int width, int height) {
		int sample = 1;

		try {
			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inJustDecodeBounds = true;
			BitmapFactory.decodeFile(path, options);

			while (width > 0 && (options.outWidth / (sample * 2)) >= width
					&& (height <= 0 || (options.outHeight / (sample * 2)) >= height)) {
				sample *= 2;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		return sample;
	}

	/**
	 * Deletes the files in RootFolder/thumbs.
	 */
	public static void ClearThumbImages() {
		try {
			File[] files = new File(AppShared.RootFolder + AppShared.ThumbFolderName).listFiles();
			if (files != null) {
				for (File file : files) {
					if (file.isFile()) file.delete();
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	// ----------------------------------------------------------------------------------------------------
	// messages and sound
	// ----------------------------------------------------------------------------------------------------

	/**
	 * A dialog with an OK button on an activity; other contexts (a service) get a toast.
	 */
	public static void ShowBadValueMessage(Context context, String title, String message) {
		try {
			if (context instanceof Activity) {
				new AlertDialog.Builder(context)
						.setTitle(title)
						.setMessage(message)
						.setPositiveButton(android.R.string.ok, null)
						.show();
			} else {
				Toast.makeText(context, title + ": " + message, Toast.LENGTH_LONG).show();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Plays the default notification sound through AppShared.TriggerSoundPlayer when the sound
	 * preference is on.
	 */
	public static void PlayTriggerSound2() {
		if (!AppShared.PrefPlaySound) return;

		try {
			if (AppShared.TriggerSoundPlayer == null) AppShared.TriggerSoundPlayer = new MediaPlayer();
			MediaPlayer player = AppShared.TriggerSoundPlayer;
			player.reset();
			player.setDataSource(AppShared.gContext, RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));
			player.prepare();
			player.start();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	// ----------------------------------------------------------------------------------------------------
	// dropbox keys
	// ----------------------------------------------------------------------------------------------------

	public static void StoreDropboxKeys(Context context, String key, String secret) {
		SharedPreferences.Editor editor = context.getSharedPreferences(DROPBOX_PREFS_NAME, Context.MODE_PRIVATE).edit();
		editor.putString(DROPBOX_ACCESS_KEY_NAME, key);
		editor.putString(DROPBOX_ACCESS_SECRET_NAME, secret);
		editor.commit();
	}

	public static void ClearDropboxKeys(Context context) {
		SharedPreferences.Editor editor = context.getSharedPreferences(DROPBOX_PREFS_NAME, Context.MODE_PRIVATE).edit();
		editor.clear();
		editor.commit();
	}

	/**
	 * An app-folder session that is already linked when access tokens were stored.
	 */
	public static AndroidAuthSession BuildDropboxSession(Context context) {
		AppKeyPair appKeyPair = new AppKeyPair(DROPBOX_APP_KEY, DROPBOX_APP_SECRET);

		SharedPreferences prefs = context.getSharedPreferences(DROPBOX_PREFS_NAME, Context.MODE_PRIVATE);
		String key = prefs.getString(DROPBOX_ACCESS_KEY_NAME, null);
		String secret = prefs.getString(DROPBOX_ACCESS_SECRET_NAME, null);
		AccessTokenPair accessTokenPair = null;
		if (key != null && secret != null) {
			accessTokenPair = new AccessTokenPair(key, secret);
		}

		return new AndroidAuthSession(appKeyPair, Session.AccessType.APP_FOLDER, accessTokenPair);
	}

	// ----------------------------------------------------------------------------------------------------
	// apps and network
	// ----------------------------------------------------------------------------------------------------

	public static boolean IsAppInstalled(Context context, String packageName) {
		try {
			context.getPackageManager().getPackageInfo(packageName, PackageManager.GET_ACTIVITIES);
			return true;
		} catch (PackageManager.NameNotFoundException e) {
			return false;
		}
	}

	public static void LaunchApp(Context context, String packageName) {
		try {
			Intent intent = context.getPackageManager().getLaunchIntentForPackage(packageName);
			if (intent != null) {
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				context.startActivity(intent);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * The mime type for the url's file extension, or the any-type wildcard when none is known.
	 */
	public static String GetFileMimeType2(String url) {
		String mime = null;

		String extension = MimeTypeMap.getFileExtensionFromUrl(url);
		if (extension != null && extension.length() > 0) {
			mime = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension.toLowerCase());
		}

		return (mime != null) ? mime : "*/*";
	}

	public static boolean IsOnline(Context context) {
		return UtilNetwork.IsOnline(context);
	}

	/**
	 * True for whole numbers that Long.parseLong reads, e.g. "12" or "-3", not "1.5".
	 */
	public static boolean IsNumeric(String value) {
		return value != null && value.matches("-?\\d+");
	}

	/**
	 * True when a task of this app shows the activity class, or when the activity last kept in
	 * AppShared.gActivity is of that class and not finished. Newer systems may list no tasks,
	 * hence the second check.
	 */
	public static boolean IsActivityRunning(Context context, Class<?> activityClass) {
		try {
			ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
			List<ActivityManager.RunningTaskInfo> tasks = am.getRunningTasks(Integer.MAX_VALUE);
			if (tasks != null) {
				for (ActivityManager.RunningTaskInfo task : tasks) {
					if ((task.topActivity != null && activityClass.getName().equals(task.topActivity.getClassName()))
							|| (task.baseActivity != null && activityClass.getName().equals(task.baseActivity.getClassName()))) {
						return true;
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		Activity activity = AppShared.gActivity;
		return activity != null && activityClass.isInstance(activity) && !activity.isFinishing() && !activity.isDestroyed();
	}

	// ----------------------------------------------------------------------------------------------------
	// ads and menu
	// ----------------------------------------------------------------------------------------------------

	/**
	 * Shows the ad container only while ads are on.
	 */
	public static void InitMyAdView(Context context, RelativeLayout layoutContainer) {
		try {
			layoutContainer.setVisibility(AppShared.ShowAdView ? View.VISIBLE : View.GONE);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Puts the banner fragment into the container and, when given, requests the full screen ad.
	 */
	public static void LoadAd(Fragment adFragment, FragmentManager fragmentManager, int containerId, InterstitialAd fullscreenAd) {
		try {
			if (adFragment != null) {
				FragmentTransaction ft = fragmentManager.beginTransaction();
				ft.replace(containerId, adFragment);
				ft.commit();
			}
			if (fullscreenAd != null) {
				fullscreenAd.setAdUnitId(AppShared.FullScreenAdId);
				fullscreenAd.loadAd(new AdRequest.Builder().build());
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * The action bar's home (up) item closes the screen; true when the item was handled.
	 */
	public static boolean GlobalMenuItemClickListener(Activity activity, Context context, MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			activity.finish();
			return true;
		}
		return false;
	}

	/**
	 * Runs the action kept in AppShared.AdAction once an ad is closed or when none was shown:
	 * opens the screen the action names, or starts the premium purchase.
	 */
	public static void ProcessUserAction(Activity activity, Context context, int action) {
		try {
			Class<?> screen = null;

			switch (action) {
			case AppShared.AdActionMain:
				screen = AppMain.class;
				break;
			case AppShared.AdActionOnTop:
				screen = AppOnTop.class;
				break;
			case AppShared.AdActionPlay:
				screen = AppPlay.class;
				break;
			case AppShared.AdActionFileExplorer:
				screen = AppFileExplorer.class;
				break;
			case AppShared.AdActionImagesToVideo:
				String packageName = context.getString(R.string.str_images_to_video_package_name);
				if (IsAppInstalled(context, packageName)) {
					LaunchApp(context, packageName);
				} else {
					screen = AppHelpImgToVideo.class;
				}
				break;
			case AppShared.AdActionSettings:
				screen = AppSettings.class;
				break;
			case AppShared.AdActionNotificationSettings:
				screen = AppNotificationSettings.class;
				break;
			case AppShared.AdActionBilling:
				PurchasePremium(activity, context);
				break;
			default:
				break;
			}

			if (screen != null) {
				Intent intent = new Intent(context, screen);
				intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
				context.startActivity(intent);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Buys AppShared.SKU_PREMIUM; a completed purchase of it turns the ads off.
	 */
	private static void PurchasePremium(final Activity activity, Context context) {
		final IabHelper helper = new IabHelper(context, AppShared.AppPublicKey);
		helper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
			@Override
			public void onIabSetupFinished(IabResult result) {
				if (!result.isSuccess()) {
					Log.i("DBG", "Billing setup failed.");
					return;
				}
				helper.launchPurchaseFlow(activity, AppShared.SKU_PREMIUM, AppShared.RC_REQUEST, new IabHelper.OnIabPurchaseFinishedListener() {
					@Override
					public void onIabPurchaseFinished(IabResult result, Purchase purchase) {
						if (result.isFailure()) {
							Log.i("DBG", "Premium purchase not completed.");
							return;
						}
						if (purchase != null && AppShared.SKU_PREMIUM.equals(purchase.getSku())) {
							AppShared.ShowAdView = false;
						}
					}
				}, "");
			}
		});
	}
}
