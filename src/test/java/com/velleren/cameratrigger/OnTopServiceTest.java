/*
 * Drives the floating camera window end to end under Robolectric. Each test opens AppOnTop;
 * deliver then hands the start-service intent it recorded to a ServiceController. The test finds
 * the single system-alert window the service added, clicks its buttons, or feeds NV21 frames
 * through the shadow camera's preview callback. The app keeps its state in static fields of
 * AppShared, OnTopService and Preview, so setUp resets them before every test. Frames are built at
 * the preview size the app chose, so they can be made only once the preview surface exists and the
 * camera is open.
 */
package com.velleren.cameratrigger;

import static com.velleren.cameratrigger.DetectionTest.collect;
import static com.velleren.cameratrigger.DetectionTest.saved;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.media.MediaRecorder;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowMediaRecorder;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * The floating camera window, as a user runs it: AppOnTop starts OnTopService, whose window sits
 * over other apps, the camera delivers NV21 frames, and the user presses its buttons.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = Device.PhoneCamera.class, qualifiers = "w360dp-h640dp-port-xhdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class OnTopServiceTest {

	/**
	 * Luma levels for the frames: GREY for the background, BRIGHT for the block; the cast stores
	 * 235 as the signed byte -21, which assertBlockIn reads back unsigned with a 0xff mask.
	 */
	private static final byte GREY = 100;
	private static final byte BRIGHT = (byte) 235;

	private Application app;
	private ServiceController<OnTopService> service;
	/**
	 * Counts start commands so that each one given to the service gets a fresh, rising start id.
	 */
	private int startId;

	@Before
	public void setUp() throws Exception {
		app = RuntimeEnvironment.getApplication();
		Device.setUp();
		// Preview output and no self-timer make a click on record start detecting at once; tests
		// needing video output or a self-timer overwrite these keys after setUp.
		PreferenceManager.getDefaultSharedPreferences(app).edit()
				.putString("pref_trigger_output_key", "preview")
				.putString("pref_trigger_selftimer_key", "0")
				.commit();
		// what an earlier test in this JVM left behind
		AppShared.gOnTopServiceStatus = AppShared.ON_TOP_SERVICE_STOPPED;
		AppShared.gOnTopCamEnable = true;
		AppShared.ProcessingStatus = 0;
		AppShared.gDataProcessing = false;
		AppShared.TimeLapseRecord = false;
		AppShared.CameraId = 0;
		AppShared.ImageFlip = false;
		AppShared.gDetectionBitmapGray = null;
		AppShared.gDetectionBitmapInt = null;
		AppShared.gPreviewData = null;
		AppShared.gPreviewImage = null;
		OnTopService.IsRecording = false;
		OnTopService.mRootView = null;
		OnTopService.CreateDetectionBitmapRunning = false;
		Preview.CreatePreviewImagesRunning = false;
		// Cleared so that checks on whether a camera was opened see only this test's camera.
		Preview.mCamera = null;
		AppShared.DropboxApi = null;
		AppShared.UploadTodayFolderOk = false;
		startId = 0;
	}

	// ---------------------------------------------------------------------------------------------
	// the jobs
	// ---------------------------------------------------------------------------------------------

	@Test
	public void windowShowsTheCameraPreview() {
		open(true);
		View window = window();
		ViewGroup camera = window.findViewById(R.id.layout_camera);
		assertTrue(camera.getChildAt(0) instanceof Preview);
		WindowManager.LayoutParams params = params(window);
		// Non-negative coordinates mark the shown window; hiding moves it to negative ones.
		assertTrue(params.x >= 0 && params.y >= 0);

		// The camera is opened only once the preview's surface exists, so mCamera is checked after
		// this.
		Device.createSurfaces(window);
		assertNotNull(Preview.mCamera);
		// One grey frame is enough for the app to build its preview image, at the frame width it
		// chose.
		feed(grey());
		assertNotNull(AppShared.gPreviewImage);
		assertEquals(AppShared.gPreviewWidth, AppShared.gPreviewImage.getWidth());
	}

	@Test
	public void windowWithoutTheCameraHasNoPreview() {
		// EnableCam false: the window keeps its buttons but holds no Preview child, and creating
		// surfaces opens no camera.
		open(false);
		View window = window();
		assertEquals(0, ((ViewGroup) window.findViewById(R.id.layout_camera)).getChildCount());
		assertNotNull(window.findViewById(R.id.imgbtnRecord));
		Device.createSurfaces(window);
		assertNull(Preview.mCamera);
	}

	@Test
	public void recordSavesAFrameOfEachChangeUntilStopped() throws Exception {
		openWithCamera();
		View record = window().findViewById(R.id.imgbtnRecord);
		record.performClick();
		assertTrue(OnTopService.IsRecording);
		assertTrue(window().findViewById(R.id.imgbtnStopRecord).isEnabled());
		// The block frame differs from grey over the middle three quarters of each side, which
		// starts one save on its own thread; the test polls until one file exists and processing
		// is over.
		feed(grey());
		feed(withBlock());
		waitFor(() -> saved().size() == 1 && !AppShared.gDataProcessing);
		settle();

		// Saves go under records/ in the folder named by CurrentBurstFolder; the first change is
		// written as 1.jpg.
		File folder = new File(AppShared.RootFolder, "records/" + AppShared.CurrentBurstFolder);
		assertTrue(AppShared.CurrentBurstFolder.startsWith("Rec-"));
		assertEquals(Arrays.asList("1.jpg"), Arrays.asList(folder.list()));
		byte[] jpeg = Files.readAllBytes(new File(folder, "1.jpg").toPath());
		// The JPEG must show the block: bright at its centre, dark in a corner.
		assertBlockIn(BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length));

		// A second click on the same button stops recording, so later changes save nothing and
		// saved() stays at one.
		record.performClick();
		settle();
		assertFalse(OnTopService.IsRecording);
		assertEquals(0, AppShared.ProcessingStatus);
		feed(grey());
		feed(withBlock());
		assertEquals(1, saved().size());
	}

	/** A recorder that prepares but cannot start, as when the camera cannot record just now. */
	@Implements(MediaRecorder.class)
	public static class BusyRecorder extends ShadowMediaRecorder {
		/**
		 * Prepare still succeeds; only start throws, so the failure comes at the moment recording
		 * begins.
		 */
		@Implementation
		protected void start() {
			throw new IllegalStateException("start failed");
		}
	}

	@Test
	@Config(shadows = BusyRecorder.class)
	public void aVideoThatCannotStartEndsTheSessionAndTheWindowShowsThePreviewAgain() {
		// Video output makes the first change try to start the recorder, which BusyRecorder makes
		// throw.
		PreferenceManager.getDefaultSharedPreferences(app).edit().putString("pref_trigger_output_key", "video").commit();
		openWithCamera();
		ViewGroup camera = window().findViewById(R.id.layout_camera);
		// The view shown before recording; afterwards the camera layout must hold a new view, and
		// the camera must preview again once its surfaces exist.
		View before = camera.getChildAt(0);
		window().findViewById(R.id.imgbtnRecord).performClick();
		feed(grey());
		feed(withBlock());
		assertEquals(0, AppShared.ProcessingStatus);
		assertNotSame(before, camera.getChildAt(0));
		Device.createSurfaces(window());
		assertTrue(shadowOf(Preview.mCamera).isPreviewing());
	}

	@Test
	public void hideBlacksOutTheScreenAndATouchShowsTheWindow() {
		openWithCamera();
		View window = window();
		WindowManager.LayoutParams shown = params(window);
		// Stop-record hides the window only while a trigger runs, so record is pressed first.
		// Hiding moves the window off-screen and dims everything behind it at full strength, which
		// blacks out the screen.
		window.findViewById(R.id.imgbtnRecord).performClick();
		window.findViewById(R.id.imgbtnStopRecord).performClick();
		settle();
		WindowManager.LayoutParams hidden = params(window);
		assertTrue(hidden.x < 0 && hidden.y < 0);
		assertTrue((hidden.flags & WindowManager.LayoutParams.FLAG_DIM_BEHIND) != 0);
		assertEquals(1.0f, hidden.dimAmount, 0);

		// a touch anywhere on the screen reaches the window as a touch outside it
		long now = SystemClock.uptimeMillis();
		// ACTION_OUTSIDE at any point must bring the window back to its shown place and clear the
		// dim flag, while recording goes on.
		window.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_OUTSIDE, 100, 300, 0));
		settle();
		WindowManager.LayoutParams back = params(window);
		assertEquals(shown.x, back.x);
		assertEquals(shown.y, back.y);
		assertEquals(0, back.flags & WindowManager.LayoutParams.FLAG_DIM_BEHIND);
		assertTrue(OnTopService.IsRecording);
	}

	@Test
	public void stopServiceCommandRemovesTheWindowAndStopsTheService() {
		openWithCamera();
		window().findViewById(R.id.imgbtnRecord).performClick();

		// A second AppOnTop with StopService sends a new start command; deliver then destroys the
		// service because it stopped itself, leaving service null.
		Robolectric.buildActivity(AppOnTop.class, new Intent(app, AppOnTop.class).putExtra("StopService", 1)).setup();
		deliver();
		assertNull(service);
		assertEquals(0, systemAlertWindows().size());
		assertEquals(0, AppShared.ProcessingStatus);
		// The notification is gone once the service has stopped.
		assertNull(notification());
	}

	@Test
	public void notificationShowsTheServiceAndEachSave() throws Exception {
		openWithCamera();
		assertEquals(app.getString(R.string.str_service_started), notificationText());
		// Tapping the notification opens AppOnTop: its content PendingIntent wraps an intent for
		// that class.
		assertEquals(AppOnTop.class.getName(), shadowOf(notification().contentIntent).getSavedIntent().getComponent().getClassName());
		window().findViewById(R.id.imgbtnRecord).performClick();
		assertEquals("Service detection started.", notificationText());
		feed(grey());
		feed(withBlock());
		waitFor(() -> saved().size() == 1 && !AppShared.gDataProcessing);
		settle();
		// After one save the text counts photos.
		assertEquals("1 photos", notificationText());
		window().findViewById(R.id.imgbtnRecord).performClick();
		settle();
		assertEquals("Service is running.", notificationText());
	}

	@Test
	public void screenOffStopsRecordingAndTheService() {
		openWithCamera();
		window().findViewById(R.id.imgbtnRecord).performClick();
		settle();
		// Screen off, sent as a broadcast, must stop recording, remove the window and release the
		// camera; the service stops itself, which stopIfAsked turns into a destroy.
		app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
		settle();
		assertFalse(OnTopService.IsRecording);
		assertEquals(0, AppShared.ProcessingStatus);
		assertEquals(0, systemAlertWindows().size());
		assertNull(Preview.mCamera);
		stopIfAsked();
		assertNull(service);
		assertNull(notification());
	}

	// ---------------------------------------------------------------------------------------------
	// the rules they rest on
	// ---------------------------------------------------------------------------------------------

	@Test
	public void stopDuringTheSelfTimerEndsTheSession() {
		// A one-second self-timer: after record the status is 20 while the timer runs. A second
		// click must end the session, so after 1100 ms, past the timer, the status is 0 rather
		// than detecting.
		PreferenceManager.getDefaultSharedPreferences(app).edit().putString("pref_trigger_selftimer_key", "1").commit();
		openWithCamera();
		View record = window().findViewById(R.id.imgbtnRecord);
		record.performClick();
		settle();
		assertEquals(20, AppShared.ProcessingStatus);
		record.performClick();
		idle(1100);
		assertEquals(0, AppShared.ProcessingStatus);
	}

	@Test
	public void aStoppedServiceOpensAgainWithTheCamera() {
		openWithCamera();
		Robolectric.buildActivity(AppOnTop.class, new Intent(app, AppOnTop.class).putExtra("StopService", 1)).setup();
		deliver();
		openWithCamera();
		assertTrue(((ViewGroup) window().findViewById(R.id.layout_camera)).getChildAt(0) instanceof Preview);

		app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
		settle();
		stopIfAsked();
		assertEquals(0, systemAlertWindows().size());
		openWithCamera();
		assertTrue(((ViewGroup) window().findViewById(R.id.layout_camera)).getChildAt(0) instanceof Preview);
	}

	@Test
	public void buttonsRefuseWhatTheStateForbids() {
		openWithCamera();
		View window = window();
		// hide before a trigger runs
		window.findViewById(R.id.imgbtnStopRecord).performClick();
		assertEquals("Trigger not started.", ShadowToast.getTextOfLatestToast());
		// The refused hide leaves the window on-screen.
		assertTrue(params(window).x >= 0);
		// no camera change while recording
		window.findViewById(R.id.imgbtnRecord).performClick();
		window.findViewById(R.id.imgbtnChangeCamera).performClick();
		assertEquals("Detection is running...", ShadowToast.getTextOfLatestToast());
		// The camera id stays 0.
		assertEquals(0, AppShared.CameraId);
	}

	@Test
	public void aSaveIsUploadedToDropboxWhenItsNotificationIsOn() throws Exception {
		File dropbox = new File(app.getCacheDir(), "dropbox");
		// The upload root is given through this system property; files that land under that folder
		// are counted at the end.
		System.setProperty("dropbox.stub.root", dropbox.getPath());
		// Stored keys plus the Dropbox notification preference turn uploads on.
		UtilGeneralHelper.StoreDropboxKeys(app, "key", "secret");
		PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("pref_notification_dropbox_key", true).commit();
		// the app ran before and made its folders; UtilNotification keeps the storage it saw first
		UtilGeneralHelper.CheckAndCreateAppFolders();
		UtilNotification.FolderForImageToSend = AppShared.RootFolder + "temp/";
		openWithCamera();
		window().findViewById(R.id.imgbtnRecord).performClick();
		feed(grey());
		feed(withBlock());
		waitFor(() -> saved().size() == 1 && !AppShared.gDataProcessing);
		// Extra looper time after the save so the upload can finish before the folder is counted.
		idle(600);
		List<File> uploaded = new ArrayList<>();
		collect(dropbox, uploaded);
		assertEquals(1, uploaded.size());
	}

	// ---------------------------------------------------------------------------------------------
	// the device and the user
	// ---------------------------------------------------------------------------------------------

	/** The user opens AppOnTop, which starts the service. */
	private void open(boolean camera) {
		// EnableCam tells AppOnTop whether the window shows the camera; the activity only starts
		// the service, so deliver must run it.
		Robolectric.buildActivity(AppOnTop.class, new Intent(app, AppOnTop.class).putExtra("EnableCam", camera)).setup();
		deliver();
	}

	/**
	 * Tests then start with an open camera that has already handled one grey frame.
	 */
	private void openWithCamera() {
		open(true);
		Device.createSurfaces(window());
		feed(grey());
	}

	/**
	 * Android runs the service that AppOnTop started: created once, then a start command for each
	 * start; a service that stops itself is destroyed.
	 */
	private void deliver() {
		// Fails unless AppOnTop started OnTopService.
		Intent intent = shadowOf(app).getNextStartedService();
		assertEquals(OnTopService.class.getName(), intent.getComponent().getClassName());
		// A service is created once; later starts reuse the controller with the new intent, as a
		// running service gets onStartCommand again.
		if (service == null) {
			service = Robolectric.buildService(OnTopService.class, intent).create();
		} else {
			service.withIntent(intent);
		}
		service.startCommand(0, ++startId);
		settle();
		stopIfAsked();
	}

	/** A service that stopped itself is destroyed. */
	private void stopIfAsked() {
		// Needs a live controller; stopSelf sets isStoppedBySelf, and nulling the controller lets
		// the next deliver create a fresh service.
		if (shadowOf(service.get()).isStoppedBySelf()) {
			service.destroy();
			service = null;
		}
	}

	private static List<View> systemAlertWindows() {
		WindowManager wm = (WindowManager) RuntimeEnvironment.getApplication().getSystemService(Context.WINDOW_SERVICE);
		List<View> found = new ArrayList<>();
		// Only TYPE_SYSTEM_ALERT windows count, so AppOnTop's own activity window is left out.
		for (View v : Shadow.<ShadowWindowManagerImpl>extract(wm).getViews()) {
			if (v.getLayoutParams() instanceof WindowManager.LayoutParams
					&& ((WindowManager.LayoutParams) v.getLayoutParams()).type == WindowManager.LayoutParams.TYPE_SYSTEM_ALERT) {
				found.add(v);
			}
		}
		return found;
	}

	/** The floating window: the one system-alert window on the screen. */
	private static View window() {
		List<View> windows = systemAlertWindows();
		// Exactly one such window: none or two fails the test.
		assertEquals(1, windows.size());
		return windows.get(0);
	}

	private static WindowManager.LayoutParams params(View window) {
		return (WindowManager.LayoutParams) window.getLayoutParams();
	}

	private Notification notification() {
		NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		// Looks the service's notification up by the id 1234; null when none is shown.
		return shadowOf(nm).getNotification(1234);
	}

	private String notificationText() {
		Notification n = notification();
		assertNotNull(n);
		// String.valueOf turns a missing text into "null" instead of throwing.
		return String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TEXT));
	}

	/** The camera delivers a frame, and the app works through it. */
	private static void feed(byte[] nv21) {
		// Needs Preview.mCamera set; calls the callback the app registered with this data, then
		// settle runs what it posted.
		shadowOf(Preview.mCamera).invokePreviewCallback(nv21);
		settle();
	}

	private static byte[] grey() {
		return frame(null);
	}

	/** A frame with a bright block over the middle three quarters. */
	private static byte[] withBlock() {
		return frame(block());
	}

	private static Rect block() {
		// Example: a 640x480 preview gives insets of 80 and 60, so the block spans 80..560 by
		// 60..420, three quarters of each side.
		Rect r = new Rect(0, 0, AppShared.gPreviewWidth, AppShared.gPreviewHeight);
		r.inset(r.width() / 8, r.height() / 8);
		return r;
	}

	/** An NV21 frame of the preview size: Y plane, then interleaved V,U at neutral colour. */
	private static byte[] frame(Rect block) {
		int w = AppShared.gPreviewWidth;
		int h = AppShared.gPreviewHeight;
		// NV21 is a w*h Y plane followed by w*h/2 bytes of V,U pairs at half resolution; 640x480
		// gives 307200 + 153600 = 460800 bytes.
		byte[] nv21 = new byte[w * h * 3 / 2];
		for (int y = 0; y < h; y++) {
			for (int x = 0; x < w; x++) {
				// Rect.contains leaves out the right and bottom edges.
				nv21[y * w + x] = (block != null && block.contains(x, y)) ? BRIGHT : GREY;
			}
		}
		// 128 is zero chroma, so the image holds only grey levels.
		Arrays.fill(nv21, w * h, nv21.length, (byte) 128);
		return nv21;
	}

	private static void assertBlockIn(Bitmap image) {
		Rect block = block();
		// Masking with 0xff takes the blue channel, which for a grey image follows the luma. The
		// centre must be over 200 (BRIGHT is 235) and the corner under 120 (GREY is 100), leaving
		// slack for JPEG loss.
		int inside = image.getPixel(block.centerX(), block.centerY()) & 0xff;
		int outside = image.getPixel(2, 2) & 0xff;
		assertTrue("inside " + inside + " outside " + outside, inside > 200 && outside < 120);
	}

	private static void settle() {
		// Runs pending main-looper work four times over, so chains of posted work settle before
		// the test asserts.
		for (int i = 0; i < 4; i++) {
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	private static void idle(long millis) {
		// Advances the looper clock so delayed messages due within the span run, then settles.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
		settle();
	}

	/** The save thread writes on its own: poll, running the main looper, for at most 5 s. */
	private static void waitFor(BooleanSupplier done) throws InterruptedException {
		// 250 polls of 20 ms make the 5 s limit; settle runs main-looper work between polls.
		for (int i = 0; !done.getAsBoolean(); i++) {
			assertTrue("timed out", i < 250);
			Thread.sleep(20);
			settle();
		}
	}
}
