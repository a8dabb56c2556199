package com.velleren.cameratrigger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.hardware.Camera;
import android.media.MediaRecorder;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaRecorder;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * Motion detection and capture from AppMain, as a user runs them: start the app, press a trigger,
 * let the camera deliver NV21 frames, and find what was saved.
 */
@RunWith(RobolectricTestRunner.class)
// the app's classes are instrumented so that their wall clock is the device's clock, as the looper's is
@Config(shadows = {DetectionTest.JpegCamera.class, DetectionTest.FileRecorder.class}, qualifiers = "w360dp-h640dp-port-xhdpi",
		instrumentedPackages = "com.velleren.cameratrigger")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class DetectionTest {

	/** The camera's part of takePicture: a JPEG of what the lens sees, i.e. the last frame fed. */
	@Implements(Camera.class)
	public static class JpegCamera extends Device.PhoneCamera {
		@RealObject
		private Camera camera;

		@Implementation
		protected void takePicture(Camera.ShutterCallback shutter, Camera.PictureCallback raw, Camera.PictureCallback jpeg) {
			if (shutter != null) shutter.onShutter();
			if (jpeg != null) jpeg.onPictureTaken(Jpeg(scene), camera);
		}
	}

	/** The recorder's part: the output file appears once recording starts. */
	@Implements(MediaRecorder.class)
	public static class FileRecorder extends ShadowMediaRecorder {
		@Implementation
		protected void start() {
			super.start();
			try (FileOutputStream out = new FileOutputStream(getOutputPath())) {
				out.write(new byte[] {0, 0, 0, 24, 'f', 't', 'y', 'p'});
			} catch (IOException e) {
				throw new RuntimeException(e);
			}
		}
	}

	static final int GREY = 100;
	static final int BRIGHT = 235;
	// the frame the camera sees now
	private static byte[] scene;

	static AppMain main;

	@Before
	public void setUp() {
		reset();
	}

	/** A phone as Device gives it, with its cameras and storage declared, and no state of an earlier test. */
	static void reset() {
		Device.setUp();
		// what an earlier test in this JVM left behind
		AppShared.DetectionArea = new Rect(1, 1, 1, 1);
		AppShared.gDetectionBitmapGray = null;
		AppShared.gPreviewData = null;
		AppShared.gPreviewImage = null;
		AppShared.ImageFlip = false;
		AppShared.CameraId = 0;
		AppShared.gUseAdvancedSettings = false;
		AppShared.Sensitivity = 50;
		AppShared.Brightness = 100;
		AppShared.Contrast = 100;
		Preview.mCamera = null;
		AppShared.TimeLapseRecord = false;
		AppMain.PreviewImageHandler = null;
		AppMain.CreateDetectionBitmapRunning = false;
		Preview.CreatePreviewImagesRunning = false;
		scene = null;
	}

	// ---------------------------------------------------------------------------------------------
	// the jobs
	// ---------------------------------------------------------------------------------------------

	@Test
	public void singleTriggerSavesOneFrameOfTheChangeAfterTheSelfTimer() throws Exception {
		start("preview");
		feed(grey());
		main.findViewById(R.id.imageButtonSingle).performClick();
		feed(grey());
		// a change during the self-timer only shows the marker
		feed(withBlock());
		feed(grey());
		idle(1100);
		assertEquals(1000, AppShared.ProcessingStatus);
		feed(grey());
		assertEquals(0, saved().size());

		feed(withBlock());
		waitFor(() -> AppShared.ProcessingStatus == 0);
		feed(grey());
		feed(withBlock());

		List<File> files = saved();
		assertEquals(1, files.size());
		assertBlockIn(load(files.get(0)));
		assertEquals("1 photos", saveCount());
	}

	@Test
	public void singleTriggerFromTheDrawerTakesAPhoto() throws Exception {
		start("photo");
		feed(grey());
		drawer(2);
		idle(1100);
		feed(withBlock());
		// the camera finishes focusing
		JpegCamera camera = Shadow.extract(Preview.mCamera);
		assertTrue(camera.hasRequestedAutoFocus());
		camera.invokeAutoFocusCallback(true, Preview.mCamera);
		waitFor(() -> AppShared.ProcessingStatus == 0);

		List<File> files = saved();
		assertEquals(1, files.size());
		Bitmap photo = load(files.get(0));
		assertEquals(AppShared.gPreviewWidth, photo.getWidth());
		assertBlockIn(photo);
	}

	@Test
	public void singleTriggerRecordsAVideoForTheDuration() throws Exception {
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putString("pref_camera_videoduration_key", "2").commit();
		start("video");
		feed(grey());
		main.findViewById(R.id.imageButtonSingle).performClick();
		idle(1100);
		feed(withBlock());
		assertTrue(Preview.mMediaRecorder != null);
		FileRecorder recorder = Shadow.extract(Preview.mMediaRecorder);
		assertEquals(ShadowMediaRecorder.STATE_RECORDING, recorder.getState());
		String path = recorder.getOutputPath();
		String folder = AppShared.CurrentBurstFolder;
		assertEquals(new File(AppShared.RootFolder, "records/" + folder + "/" + folder + ".mp4").getPath(), new File(path).getPath());

		idle(3100);
		waitFor(() -> AppShared.ProcessingStatus == 0);
		assertEquals(null, Preview.mMediaRecorder);
		assertEquals(ShadowMediaRecorder.STATE_RELEASED, recorder.getState());
		assertEquals("1 videos", saveCount());
	}

	@Test
	public void nonStopSavesEveryNewChangeIntoTheRecordFolderUntilStopped() throws Exception {
		startNonStopAndShowAChange();
		waitFor(() -> saved().size() == 1 && !AppShared.gDataProcessing);
		settle();
		// after a save, detection waits a second
		idle(1100);
		feed(grey());
		waitFor(() -> saved().size() == 2 && !AppShared.gDataProcessing);
		settle();
		idle(1100);
		feed(grey());
		assertEquals(2, saved().size());
		assertEquals("2 photos", saveCount());

		drawer(5);
		idle(1100);
		feed(withBlock());
		assertEquals(0, AppShared.ProcessingStatus);

		File records = new File(AppShared.RootFolder, "records/" + AppShared.CurrentBurstFolder);
		assertTrue(AppShared.CurrentBurstFolder.startsWith("Rec-"));
		assertEquals(Arrays.asList("1.jpg", "2.jpg"), sorted(records.list()));
		assertBlockIn(load(new File(records, "1.jpg")));
		assertEquals(2, saved().size());
	}

	@Test
	public void nonStopIntoAUserFolderThatCannotBeReachedEndsWithAFolderError() throws Exception {
		// a folder the user chose once, on a card that is gone now
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putString(AppShared.PREF_USER_FOLDER_KEY, "content://com.android.externalstorage.documents/tree/1A2B-3C4D%3ACamera").commit();
		startNonStopAndShowAChange();
		waitFor(() -> AppShared.ProcessingStatus == 0);
		assertEquals("File Folder Error", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
	}

	@Test
	public void timeLapseSavesAFrameEveryIntervalUntilStopped() throws Exception {
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putString("pref_trigger_timelapse_interval_key", "2").commit();
		start("photo");
		feed(grey());
		drawer(4);
		waitFor(() -> saved().size() == 1 && !AppShared.gDataProcessing);
		settle();
		idle(2000);
		waitFor(() -> saved().size() == 2 && !AppShared.gDataProcessing);
		settle();
		idle(2000);
		waitFor(() -> saved().size() == 3 && !AppShared.gDataProcessing);
		settle();
		assertEquals("3 Timelapse", saveCount());

		drawer(5);
		idle(5000);
		assertEquals(3, saved().size());
		assertEquals("time-lapse", AppShared.PrefTriggerMode);
		assertEquals(Arrays.asList("1.jpg", "2.jpg", "3.jpg"),
				sorted(new File(AppShared.RootFolder, "records/" + AppShared.CurrentBurstFolder).list()));
	}

	@Test
	public void stopDuringTheSelfTimerAndFromTheDialogEndsTheSession() throws Exception {
		start("preview");
		feed(grey());
		main.findViewById(R.id.imageButtonSingle).performClick();
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		drawer(5);
		settle();
		assertFalse(dialog.isShowing());
		idle(1100);
		assertEquals(0, AppShared.ProcessingStatus);
		feed(withBlock());
		assertEquals(0, saved().size());

		drawer(3);
		idle(1100);
		assertEquals(1000, AppShared.ProcessingStatus);
		ShadowDialog.getLatestDialog().findViewById(R.id.btnDialogCancel).performClick();
		settle();
		assertEquals(0, AppShared.ProcessingStatus);
		feed(grey());
		assertEquals(0, saved().size());
	}

	// ---------------------------------------------------------------------------------------------
	// the device and the user
	// ---------------------------------------------------------------------------------------------

	/** Starts non-stop detection on a still picture, then shows it a change. */
	private static void startNonStopAndShowAChange() {
		start("preview");
		feed(grey());
		main.findViewById(R.id.imageButtonNonStop).performClick();
		idle(1100);
		feed(grey());
		feed(withBlock());
	}

	static void start(String output) {
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putString("pref_trigger_output_key", output)
				.putString("pref_trigger_selftimer_key", "1")
				.commit();
		main = Robolectric.buildActivity(AppMain.class).setup().get();
		Device.createSurfaces(main.getWindow().getDecorView());
	}

	static void drawer(int position) {
		ListView list = main.findViewById(R.id.navigation_drawer_main);
		list.performItemClick(null, position, position);
		settle();
	}

	/** The camera delivers a frame, and the app works through it. */
	static void feed(byte[] nv21) {
		scene = nv21;
		Shadow.<JpegCamera>extract(Preview.mCamera).invokePreviewCallback(nv21);
		settle();
	}

	static byte[] grey() {
		return frame(null, 0, GREY);
	}

	/** A frame with a bright block over the middle of the detection area. */
	static byte[] withBlock() {
		return frame(blockInFrame(), BRIGHT, GREY);
	}

	/** An NV21 frame of the preview size: Y plane (luma inside the block, outside elsewhere), then interleaved V,U at neutral colour. */
	static byte[] frame(Rect block, int inside, int outside) {
		int w = AppShared.gPreviewWidth;
		int h = AppShared.gPreviewHeight;
		byte[] nv21 = new byte[w * h * 3 / 2];
		for (int y = 0; y < h; y++) {
			for (int x = 0; x < w; x++) {
				nv21[y * w + x] = (byte) ((block != null && block.contains(x, y)) ? inside : outside);
			}
		}
		Arrays.fill(nv21, w * h, nv21.length, (byte) 128);
		return nv21;
	}

	/** The detection area (overlay pixels) in preview pixels: times the ratio, then scaled up to the preview. */
	static Rect areaInFrame() {
		float toFrame = AppShared.gDetectionBitmapRatio * AppShared.gPreviewWidth / AppShared.gPreviewWidthScaled;
		Rect a = AppShared.DetectionArea;
		return new Rect((int) (a.left * toFrame), (int) (a.top * toFrame), (int) (a.right * toFrame), (int) (a.bottom * toFrame));
	}

	/** The detection area in preview pixels, less a tenth on each side. */
	static Rect blockInFrame() {
		Rect r = areaInFrame();
		r.inset(r.width() / 10, r.height() / 10);
		return r;
	}

	static void assertBlockIn(Bitmap image) {
		Rect block = blockInFrame();
		int inside = image.getPixel(block.centerX(), block.centerY()) & 0xff;
		int outside = image.getPixel(2, 2) & 0xff;
		assertTrue("inside " + inside + " outside " + outside, inside > 200 && outside < 120);
	}

	static Bitmap load(File file) throws IOException {
		byte[] bytes = Files.readAllBytes(file.toPath());
		return BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
	}

	/** The scene as the camera's JPEG: the frame's brightness (its colour is neutral). */
	private static byte[] Jpeg(byte[] nv21) {
		int w = AppShared.gPreviewWidth;
		int h = AppShared.gPreviewHeight;
		int[] pixels = new int[w * h];
		for (int i = 0; i < pixels.length; i++) {
			int y = nv21[i] & 0xff;
			pixels[i] = 0xff000000 | (y << 16) | (y << 8) | y;
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		Bitmap.createBitmap(pixels, w, h, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 95, out);
		return out.toByteArray();
	}

	/** Runs the main looper and the preview image thread until the frame pipeline is through. */
	static void settle() {
		for (int i = 0; i < 4; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			if (AppMain.PreviewImageHandler != null) shadowOf(AppMain.PreviewImageHandler.getLooper()).idle();
		}
		shadowOf(Looper.getMainLooper()).idle();
	}

	static void idle(long millis) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
		settle();
	}

	/** The save threads write on their own: poll, running the main looper, for at most 5 s. */
	static void waitFor(BooleanSupplier done) throws InterruptedException {
		for (int i = 0; !done.getAsBoolean(); i++) {
			assertTrue("timed out", i < 250);
			Thread.sleep(20);
			settle();
		}
	}

	/** Every image under the app's folder. */
	static List<File> saved() {
		List<File> found = new ArrayList<>();
		collect(new File(AppShared.RootFolder), found);
		return found;
	}

	static void collect(File dir, List<File> found) {
		File[] files = dir.listFiles();
		if (files == null) return;
		for (File f : files) {
			if (f.isDirectory()) collect(f, found);
			else if (f.getName().endsWith(".jpg")) found.add(f);
		}
	}

	static String saveCount() {
		return ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.txtSaveCounts)).getText().toString();
	}

	private static List<String> sorted(String[] names) {
		List<String> list = new ArrayList<>(Arrays.asList(names));
		Collections.sort(list);
		return list;
	}
}
