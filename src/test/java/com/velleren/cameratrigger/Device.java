package com.velleren.cameratrigger;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PixelFormat;
import android.hardware.Camera;
import android.os.BatteryManager;
import android.os.Environment;
import android.os.Looper;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;
import java.util.Map;

/**
 * The device's part under Robolectric: what a phone has (a back and a front camera with focus and
 * flash modes, external storage, the surfaces the compositor creates) and a look at its window.
 */
public final class Device {

	/** A camera as a phone's: Robolectric's default parameters have one focus mode, no torch and no video sizes. */
	@Implements(Camera.class)
	public static class PhoneCamera extends ShadowCamera {
		@Implementation
		protected Camera.Parameters getParameters() {
			Camera.Parameters p = super.getParameters();
			if (p.get("video-size-values") == null) {
				p.set("focus-mode-values", "auto,continuous-picture,infinity");
				p.set("focus-mode", "auto");
				p.set("flash-mode-values", "off,auto,on,torch");
				p.set("flash-mode", "off");
				p.set("video-size-values", "320x240,640x480,1280x720");
			}
			return p;
		}
	}

	private Device() {
	}

	/**
	 * A back camera (id 0) and a front camera (id 1), fresh storage with 8 GB of 16 GB free, a
	 * battery at 80 % on USB power, and a microphone in a quiet room.
	 */
	public static void setUp() {
		ShadowCamera.clearCameraInfo();
		Camera.CameraInfo back = new Camera.CameraInfo();
		back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
		back.orientation = 90;
		ShadowCamera.addCameraInfo(0, back);
		Camera.CameraInfo front = new Camera.CameraInfo();
		front.facing = Camera.CameraInfo.CAMERA_FACING_FRONT;
		front.orientation = 270;
		ShadowCamera.addCameraInfo(1, front);
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, true);
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA_FRONT, true);
		// The app's process starts anew: no status services of an earlier test in this JVM.
		com.velleren.cameratrigger.appx.Shared.gMainServices = null;
		com.velleren.cameratrigger.appx.Shared.gStatusEvents = null;
		com.velleren.cameratrigger.appx.Shared.gAppStatus = null;
		com.velleren.cameratrigger.appx.Shared.gTimerService = null;
		com.velleren.cameratrigger.appx.Shared.gSensorManager = null;
		// AppShared keeps the folder it saw first; each run gets its own storage.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// FileProvider caches the roots of the first storage it saw.
		ReflectionHelpers.<Map<?, ?>>getStaticField(android.support.v4.content.FileProvider.class, "sCache").clear();
		File storage = Environment.getExternalStorageDirectory();
		AppShared.RootFolder = storage + "/" + AppShared.RootFolderName + "/";
		ShadowStatFs.registerStats(storage, 4 * 1024 * 1024, 2 * 1024 * 1024, 2 * 1024 * 1024);
		RuntimeEnvironment.getApplication().sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
				.putExtra(BatteryManager.EXTRA_LEVEL, 80).putExtra(BatteryManager.EXTRA_SCALE, 100)
				.putExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_CHARGING)
				.putExtra(BatteryManager.EXTRA_PLUGGED, BatteryManager.BATTERY_PLUGGED_USB));
		// silence, at the pace a microphone gives it
		ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
			@Override
			public int readInShortArray(short[] audioData, int offsetInShorts, int sizeInShorts, boolean isBlocking) {
				try {
					Thread.sleep(20);
				} catch (InterruptedException e) {
					Thread.currentThread().interrupt();
				}
				Arrays.fill(audioData, offsetInShorts, offsetInShorts + sizeInShorts, (short) 0);
				return sizeInShorts;
			}
		});
	}

	/** Creates the surfaces of every SurfaceView in the window, as the compositor does, and idles. */
	public static void createSurfaces(View root) {
		if (root instanceof SurfaceView) {
			SurfaceHolder holder = ((SurfaceView) root).getHolder();
			for (SurfaceHolder.Callback cb : shadowOf((SurfaceView) root).getFakeSurfaceHolder().getCallbacks()) {
				cb.surfaceCreated(holder);
				cb.surfaceChanged(holder, PixelFormat.OPAQUE, Math.max(1, root.getWidth()), Math.max(1, root.getHeight()));
			}
		} else if (root instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) root;
			for (int i = 0; i < group.getChildCount(); i++) {
				createSurfaces(group.getChildAt(i));
			}
		}
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Lets time pass on the main looper while the display draws the window, as a screen does. */
	public static void show(Activity activity, long millis) {
		View decor = activity.getWindow().getDecorView();
		Bitmap frame = Bitmap.createBitmap(Math.max(1, decor.getWidth()), Math.max(1, decor.getHeight()), Bitmap.Config.ARGB_8888);
		for (long t = 0; t < millis; t += 16) {
			shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(16));
			decor.draw(new Canvas(frame));
		}
	}

	/** Draws what the activity's window shows into a PNG. */
	public static File savePng(Activity activity, String path) throws Exception {
		View decor = activity.getWindow().getDecorView();
		Bitmap bitmap = Bitmap.createBitmap(Math.max(1, decor.getWidth()), Math.max(1, decor.getHeight()), Bitmap.Config.ARGB_8888);
		decor.draw(new Canvas(bitmap));
		File file = new File(path);
		file.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(file)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		return file;
	}
}
