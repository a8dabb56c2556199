package com.velleren.cameratrigger;

import static com.velleren.cameratrigger.DetectionTest.saved;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.media.RingtoneManager;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import com.velleren.cameratrigger.soundprocess.AudioMeterView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;
import java.util.function.BooleanSupplier;

/**
 * The sound trigger from AppMain, as a user runs it: arm the mic, set the threshold line on the
 * meter, start a session, and let the microphone hear quiet or loud audio.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = Device.PhoneCamera.class, qualifiers = "w360dp-h640dp-port-xhdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SoundTriggerTest {

	// peak amplitude the microphone hears now, as a share of full scale
	private static volatile short loudness;
	private static final short QUIET = 3277; // 10 %
	private static final short LOUD = 16384; // 50 %
	private static final short VERY_LOUD = 29491; // 90 %

	private AppMain main;
	private AudioMeterView meter;
	private Bitmap screen;

	@Before
	public void setUp() throws Exception {
		Device.setUp();
		loudness = 0;
		ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
			@Override
			public int readInShortArray(short[] audioData, int offsetInShorts, int sizeInShorts, boolean isBlocking) {
				try {
					Thread.sleep(20);
				} catch (InterruptedException e) {
					Thread.currentThread().interrupt();
				}
				// a square wave of that amplitude
				for (int i = 0; i < sizeInShorts; i++) {
					audioData[offsetInShorts + i] = (short) (i % 2 == 0 ? loudness : -loudness);
				}
				return sizeInShorts;
			}
		});
		Context app = RuntimeEnvironment.getApplication();
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)),
				new ShadowMediaPlayer.MediaInfo(300, 0));
		PreferenceManager.getDefaultSharedPreferences(app).edit()
				.putString("pref_trigger_output_key", "preview")
				.putString("pref_trigger_selftimer_key", "1")
				.putBoolean("pref_record_sound_play_key", true)
				.commit();
		// what an earlier test in this JVM left behind
		AppShared.gSoundTriggerEnabled = false;
		AppShared.TriggerSoundPlayer = null;
		AppShared.TimeLapseRecord = false;
		AppShared.gDataProcessing = false;
		AppShared.ProcessingStatus = 0;
		AppShared.gPreviewData = null;
		AppShared.gPreviewImage = null;
		AppMain.PreviewImageHandler = null;
		AppMain.CreateDetectionBitmapRunning = false;
		Preview.CreatePreviewImagesRunning = false;

		main = Robolectric.buildActivity(AppMain.class).setup().get();
		Device.createSurfaces(main.getWindow().getDecorView());
		meter = main.findViewById(R.id.viewAudioMeter);
		screen = Bitmap.createBitmap(main.getWindow().getDecorView().getWidth(), main.getWindow().getDecorView().getHeight(), Bitmap.Config.ARGB_8888);
		// the drawer that the app shows at start closes again
		listen(3000);
		// the camera shows a still grey scene: nothing for motion detection
		feedFrame();
	}

	@After
	public void tearDown() {
		AppMain.TryToCloseAudioMeterView();
	}

	// ---------------------------------------------------------------------------------------------
	// the job
	// ---------------------------------------------------------------------------------------------

	@Test
	public void loudSoundDuringASessionSavesAFrameAndPlaysTheTriggerSound() throws Exception {
		touchMeter(0.75f);
		main.findViewById(R.id.imageViewMic).performClick();
		main.findViewById(R.id.imageButtonNonStop).performClick();
		listen(1100);
		assertEquals(1000, AppShared.ProcessingStatus);

		loudness = QUIET;
		listen(600);
		assertEquals(0, saved().size());

		loudness = LOUD;
		// the save thread has written the file once the session is told the save is done
		waitFor(() -> saved().size() == 1 && !AppShared.gDataProcessing);
		File file = saved().get(0);
		assertEquals("1.jpg", file.getName());
		assertTrue(file.getParentFile().getName().startsWith("Rec-"));
		assertEquals(new File(AppShared.RootFolder, "records"), file.getParentFile().getParentFile());
		byte[] jpeg = Files.readAllBytes(file.toPath());
		assertEquals(AppShared.gPreviewWidth, BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length).getWidth());
		assertNotNull(AppShared.TriggerSoundPlayer);
		ShadowMediaPlayer.State played = shadowOf(AppShared.TriggerSoundPlayer).getState();
		assertTrue(played.toString(), played == ShadowMediaPlayer.State.STARTED || played == ShadowMediaPlayer.State.PLAYBACK_COMPLETED);

		// the meter stopped for the save and listens again once the session re-arms
		waitFor(() -> saved().size() == 2 && !AppShared.gDataProcessing);
		loudness = QUIET;
		assertTrue(new File(file.getParentFile(), "2.jpg").exists());
	}

	// ---------------------------------------------------------------------------------------------
	// the rules
	// ---------------------------------------------------------------------------------------------

	@Test
	public void theMicTogglesTheTriggerAndItsIcon() throws Exception {
		ImageView mic = main.findViewById(R.id.imageViewMic);
		assertEquals(R.drawable.ic_action_mic_muted, shadowOf(mic.getDrawable()).getCreatedFromResId());
		mic.performClick();
		listen(50);
		assertTrue(AppShared.gSoundTriggerEnabled);
		assertEquals(R.drawable.ic_action_mic, shadowOf(mic.getDrawable()).getCreatedFromResId());

		// armed but no session yet: nothing fires
		loudness = VERY_LOUD;
		listen(300);
		assertEquals(0, AppShared.ProcessingStatus);
		loudness = QUIET;

		mic.performClick();
		listen(50);
		assertEquals(R.drawable.ic_action_mic_muted, shadowOf(mic.getDrawable()).getCreatedFromResId());
		main.findViewById(R.id.imageButtonNonStop).performClick();
		listen(1100);
		loudness = VERY_LOUD;
		listen(600);
		assertEquals(0, saved().size());
		assertEquals(1000, AppShared.ProcessingStatus);
	}

	@Test
	public void theTouchedLineSetsTheThresholdAndTheSelfTimerHoldsIt() throws Exception {
		main.findViewById(R.id.imageViewMic).performClick();
		main.findViewById(R.id.imageButtonNonStop).performClick();
		// loud during the self-timer only
		loudness = VERY_LOUD;
		listen(500);
		loudness = QUIET;
		listen(1000);
		assertEquals(1000, AppShared.ProcessingStatus);
		assertEquals(0, saved().size());

		// line at a quarter from the top: 75 % is needed
		touchMeter(0.25f);
		loudness = LOUD;
		listen(600);
		assertEquals(0, saved().size());
		loudness = VERY_LOUD;
		waitFor(() -> saved().size() == 1 && !AppShared.gDataProcessing);
	}

	// ---------------------------------------------------------------------------------------------
	// the device and the user
	// ---------------------------------------------------------------------------------------------

	/** The user taps the meter at that fraction of its height from the top. */
	private void touchMeter(float fromTop) {
		int[] at = new int[2];
		meter.getLocationInWindow(at);
		float x = at[0] + meter.getWidth() / 2f;
		float y = at[1] + meter.getHeight() * fromTop;
		long t = SystemClock.uptimeMillis();
		View decor = main.getWindow().getDecorView();
		decor.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		decor.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The camera delivers a grey frame, and the app works through it. */
	private void feedFrame() {
		byte[] nv21 = new byte[AppShared.gPreviewWidth * AppShared.gPreviewHeight * 3 / 2];
		Arrays.fill(nv21, (byte) 100);
		Arrays.fill(nv21, AppShared.gPreviewWidth * AppShared.gPreviewHeight, nv21.length, (byte) 128);
		Shadow.<ShadowCamera>extract(Preview.mCamera).invokePreviewCallback(nv21);
		settle();
	}

	/**
	 * Time passes while the mic hears the audio, and the display draws the window every 50 ms
	 * (Robolectric draws nothing by itself; the meter reads the level as it draws).
	 */
	private void listen(long millis) throws InterruptedException {
		for (long t = 0; t < millis; t += 50) {
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
			settle();
			main.getWindow().getDecorView().draw(new Canvas(screen));
			settle();
		}
	}

	private static void settle() {
		for (int i = 0; i < 4; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			if (AppMain.PreviewImageHandler != null) shadowOf(AppMain.PreviewImageHandler.getLooper()).idle();
		}
	}

	/** The save thread writes on its own: poll, letting time pass, for at most 5 s. */
	private void waitFor(BooleanSupplier done) throws InterruptedException {
		for (int i = 0; !done.getAsBoolean(); i++) {
			assertTrue("timed out", i < 100);
			listen(50);
		}
	}
}
