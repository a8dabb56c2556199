package com.velleren.cameratrigger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.support.wearable.view.GridViewPager;
import android.view.View;
import android.widget.ImageView;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.wearable.Wearable;
import com.google.android.gms.wearable.WearableListenerService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.time.Duration;
import java.util.Arrays;
import java.util.function.BooleanSupplier;

/**
 * The watch app (AppSplashWear) and the phone (AppMain with its WearListenerService) in one process,
 * talking through the in-process Wearable layer of stubs/.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = Device.PhoneCamera.class, qualifiers = "w360dp-h640dp-port-xhdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class WearTest {

	private Application app;
	private ActivityController<AppMain> phone;
	private ActivityController<AppSplashWear> watch;

	@Before
	public void setUp() {
		Device.setUp();
		app = RuntimeEnvironment.getApplication();
		// state of an earlier test in this JVM
		AppShared.gContext = null;
		AppShared.gActivity = null;
		AppShared.AppStatus = 0;
		AppShared.ProcessingStatus = 0;
		AppShared.gPreviewImage = null;
		AppSharedWear.AppStatus = 0;
		AppSharedWear.WearTriggerData = new AppSharedWear.TriggerData();
		AppSharedWear.gPreviewFromMobile = null;
	}

	@After
	public void tearDown() throws InterruptedException {
		// the watch's pages are process-wide fragments: let the activity give them back
		if (watch != null) watch.pause().stop().destroy();
		// the sends still under way (the watch's goodbye above) post to the main looper now, while
		// it is this test's: posted after the test, they would run in the next one's set-up
		if (AppSplashWear.WearHandler != null) shadowOf(AppSplashWear.WearHandler.getLooper()).idle();
		for (Thread thread : Thread.getAllStackTraces().keySet()) {
			if (thread.getClass().getName().startsWith("com.velleren.cameratrigger.")) thread.join(10000);
		}
	}

	/** Starts the phone app as the launcher does, with the camera's preview surface. */
	private void startPhone() {
		phone = Robolectric.buildActivity(AppMain.class).setup();
		Device.createSurfaces(phone.get().getWindow().getDecorView());
	}

	/** Starts the watch app as the launcher does. */
	private void startWatch() {
		watch = Robolectric.buildActivity(AppSplashWear.class).setup();
	}

	/** Both apps started and linked: the watch's hello (12000) answered by the phone (22000). */
	private void startLinked() {
		startPhone();
		run();
		startWatch();
		runUntil(() -> AppSplashWear.mLayoutPhone.getVisibility() == View.GONE);
		// the watch's second hello, which starts the phone's status pushes
		run();
	}

	/**
	 * Lets both sides work until done holds (at most 10 s): the main looper, the watch's handler
	 * thread and the sending threads. Each message from the watch reaches the phone's
	 * WearListenerService, which is started with it as Play services would.
	 */
	private void runUntil(BooleanSupplier done) {
		long end = System.currentTimeMillis() + 10000;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			Intent intent;
			while ((intent = shadowOf(app).getNextStartedService()) != null) {
				if (WearableListenerService.BIND_LISTENER_INTENT_ACTION.equals(intent.getAction())) {
					Robolectric.buildService(WearListenerService.class, intent).create().startCommand(0, 1);
				}
			}
			if (done.getAsBoolean()) return;
			assertTrue("timed out", System.currentTimeMillis() < end);
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
	}

	/** Lets both sides work for a moment (what is under way gets delivered). */
	private void run() {
		long end = System.currentTimeMillis() + 300;
		runUntil(() -> System.currentTimeMillis() > end);
	}

	/** The watch's page at column col. */
	private void showPage(int col) {
		((GridViewPager) watch.get().findViewById(R.id.pager)).setCurrentItem(0, col);
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static Object icon(ImageView view) {
		return view.getDrawable().getConstantState();
	}

	private Object drawable(int id) {
		return app.getResources().getDrawable(id, null).getConstantState();
	}

	@Test
	public void watchShakesHandsWithRunningPhone() {
		startPhone();
		run();
		startWatch();
		assertEquals(View.VISIBLE, AppSplashWear.mLayoutPhone.getVisibility());
		runUntil(() -> AppSplashWear.mLayoutPhone.getVisibility() == View.GONE);
		assertEquals(2, AppShared.AppStatus & 2);
		assertEquals(2, AppSharedWear.AppStatus);
	}

	@Test
	public void openOnPhoneStartsPhoneApp() {
		startWatch();
		run();
		watch.get().findViewById(R.id.imageViewPhone).performClick();
		Intent[] started = new Intent[1];
		runUntil(() -> (started[0] = shadowOf(app).getNextStartedActivity()) != null);
		assertEquals(AppMain.class.getName(), started[0].getComponent().getClassName());
		assertEquals(10000, started[0].getIntExtra("com.velleren.cameratrigger.EXTRA_MESSAGE", 0));
		assertTrue((started[0].getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
	}

	@Test
	public void watchStartsAndStopsDetection() {
		startLinked();
		AppSharedWearGridPagerAdapter.MainFragment.btnStart.performClick();
		runUntil(() -> AppShared.ProcessingStatus != 0);
		// the next status push (5 s) tells the watch that the phone runs: its button turns to stop
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
		runUntil(() -> AppSharedWear.WearTriggerData.Running);
		assertEquals(drawable(R.drawable.img_stop), icon(AppSharedWearGridPagerAdapter.MainFragment.btnStart));
		AppSharedWearGridPagerAdapter.MainFragment.btnStart.performClick();
		runUntil(() -> AppShared.ProcessingStatus == 0);
	}

	@Test
	public void refreshBringsPhonePreviewToWatch() {
		startLinked();
		// one grey camera frame makes the phone's preview image
		int w = AppShared.gPreviewWidth, h = AppShared.gPreviewHeight;
		byte[] nv21 = new byte[w * h * 3 / 2];
		Arrays.fill(nv21, 0, w * h, (byte) 150);
		Arrays.fill(nv21, w * h, nv21.length, (byte) 128);
		shadowOf(Preview.mCamera).invokePreviewCallback(nv21);
		runUntil(() -> AppShared.gPreviewImage != null);
		showPage(1);
		watch.get().findViewById(R.id.imageButtonRefresh).performClick();
		runUntil(() -> AppSharedWear.gPreviewFromMobile != null
				&& AppSharedWearGridPagerAdapter.ActionsFragment.imageData.getDrawable() instanceof BitmapDrawable
				&& ((BitmapDrawable) AppSharedWearGridPagerAdapter.ActionsFragment.imageData.getDrawable()).getBitmap() == AppSharedWear.gPreviewFromMobile);
		Bitmap shown = AppSharedWear.gPreviewFromMobile;
		int c = shown.getPixel(shown.getWidth() / 2, shown.getHeight() / 2);
		int p = AppShared.gPreviewImage.getPixel(w / 2, h / 2);
		assertEquals(Color.red(p), Color.red(c), 8);
	}

	@Test
	public void triggerStatusShowsOnWatch() {
		startLinked();
		// the phone runs a photo session and has taken 3 photos
		AppShared.PrefTriggerOutput = "photo";
		AppShared.ProcessingStatus = 1000;
		AppShared.FrameNumber = 3;
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
		runUntil(() -> "3".equals(AppSharedWearGridPagerAdapter.MainFragment.dataValue.getText().toString()));
		assertEquals("photo", AppSharedWearGridPagerAdapter.MainFragment.dataMode.getText().toString());
		AppShared.FrameNumber = 4;
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
		runUntil(() -> "4".equals(AppSharedWearGridPagerAdapter.MainFragment.dataValue.getText().toString()));
	}

	@Test
	public void closingWatchTellsPhone() {
		startLinked();
		watch.get().finish();
		runUntil(() -> AppShared.AppStatus == 0);
	}

	@Test
	public void closingPhoneTellsWatch() {
		startLinked();
		phone.get().finish();
		runUntil(() -> watch.get().isFinishing());
		assertEquals(0, AppSharedWear.AppStatus);
	}

	@Test
	public void triggerRecordReadsOnWatchAsPhoneWritesIt() {
		AppSharedWear.TriggerData watchData = new AppSharedWear.TriggerData();
		AppMain.TriggerData running = new AppMain.TriggerData(true, "video", "3");
		watchData.setValueFromString(running.toString());
		assertEquals(running.Time, watchData.Time);
		assertTrue(watchData.Running);
		assertEquals("video", watchData.Mode);
		assertEquals("3", watchData.Counts);
		// while the phone does not run, its count goes out as 0
		watchData.setValueFromString(new AppMain.TriggerData(false, "photo", "7").toString());
		assertFalse(watchData.Running);
		assertEquals("photo", watchData.Mode);
		assertEquals("0", watchData.Counts);
		// a cut record sets what it holds and keeps the rest; another record changes nothing
		watchData.setValueFromString("TRIGGER:::12:00:00:::true");
		assertEquals("12:00:00", watchData.Time);
		assertTrue(watchData.Running);
		assertEquals("photo", watchData.Mode);
		watchData.setValueFromString("GPS:::false:::MPH:::000:::N:::0000:::0:::false");
		assertEquals("12:00:00", watchData.Time);
		assertTrue(watchData.Running);
	}

	@Test
	public void previewGoesToWatchScaledAndBadImagesAreDropped() {
		startLinked();
		showPage(1);
		View refresh = watch.get().findViewById(R.id.imageButtonRefresh);
		// a preview larger than 320 on both sides is divided by 2, then by 3: 1280 x 960 arrives as 213 x 160
		AppShared.gPreviewImage = Bitmap.createBitmap(1280, 960, Bitmap.Config.RGB_565);
		refresh.performClick();
		runUntil(() -> AppSharedWear.gPreviewFromMobile != null);
		assertEquals(213, AppSharedWear.gPreviewFromMobile.getWidth());
		assertEquals(160, AppSharedWear.gPreviewFromMobile.getHeight());
		// a smaller one goes as it is
		AppShared.gPreviewImage = Bitmap.createBitmap(200, 100, Bitmap.Config.RGB_565);
		refresh.performClick();
		runUntil(() -> AppSharedWear.gPreviewFromMobile.getWidth() == 200);
		assertEquals(100, AppSharedWear.gPreviewFromMobile.getHeight());
		// an image whose encoding failed (no Base64 part) or that is not Base64 leaves the last one
		Bitmap last = AppSharedWear.gPreviewFromMobile;
		GoogleApiClient phoneClient = new GoogleApiClient.Builder(app).addApi(Wearable.API).build();
		phoneClient.connect();
		run();
		Wearable.MessageApi.sendMessage(phoneClient, "watch", "/image", "DATASTART:::1234:::".getBytes());
		Wearable.MessageApi.sendMessage(phoneClient, "watch", "/image", "DATASTART:::1234:::#not*base64#".getBytes());
		run();
		assertSame(last, AppSharedWear.gPreviewFromMobile);
	}

	@Test
	public void openOnPhoneWhilePhoneRunsStartsNoOther() {
		startLinked();
		watch.get().findViewById(R.id.imageViewPhone).performClick();
		run();
		assertNull(shadowOf(app).getNextStartedActivity());
	}
}
