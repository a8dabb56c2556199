/*
 * Robolectric tests of the main screen's detection controls and of the rules detection uses, built
 * on DetectionTest's helpers with its shadowed camera and recorder. Each test calls
 * start("preview"), then drives views, feeds NV21 frames with feed and advances the looper with
 * idle or settle. It checks results in static fields of AppShared and Preview, and in the list
 * that saved returns. Detection runs begin with the single-shot button and an idle of 1100 ms
 * before the frames that should or should not trigger.
 */
package com.velleren.cameratrigger;

import static com.velleren.cameratrigger.DetectionTest.BRIGHT;
import static com.velleren.cameratrigger.DetectionTest.GREY;
import static com.velleren.cameratrigger.DetectionTest.areaInFrame;
import static com.velleren.cameratrigger.DetectionTest.blockInFrame;
import static com.velleren.cameratrigger.DetectionTest.drawer;
import static com.velleren.cameratrigger.DetectionTest.feed;
import static com.velleren.cameratrigger.DetectionTest.frame;
import static com.velleren.cameratrigger.DetectionTest.grey;
import static com.velleren.cameratrigger.DetectionTest.idle;
import static com.velleren.cameratrigger.DetectionTest.saved;
import static com.velleren.cameratrigger.DetectionTest.settle;
import static com.velleren.cameratrigger.DetectionTest.start;
import static com.velleren.cameratrigger.DetectionTest.waitFor;
import static com.velleren.cameratrigger.DetectionTest.withBlock;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.hardware.Camera;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowDialog;

/**
 * The main screen's controls around detection (area, advanced panel, camera switch, blackout,
 * flip) and the rules detection rests on, with the device of DetectionTest.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {DetectionTest.JpegCamera.class, DetectionTest.FileRecorder.class}, qualifiers = "w360dp-h640dp-port-xhdpi",
		instrumentedPackages = "com.velleren.cameratrigger")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class DetectionScreenTest {

	@Before
	public void setUp() {
		// DetectionTest.reset runs before every test, because each test reads and writes the
		// static fields of AppShared and Preview.
		DetectionTest.reset();
	}

	@Test
	public void draggedAndResizedAreaIsSavedAndWatchedOnTheNextFrames() throws Exception {
		start("preview");
		// Taken before the drag, so the frame fed later can put a change where the area used to
		// be.
		Rect oldBlock = blockInFrame();
		Rect a = new Rect(AppShared.DetectionArea);
		View overlay = DetectionTest.main.findViewById(R.id.viewDetector);
		// drag the box up and left, then pull its corner out
		touch(overlay, MotionEvent.ACTION_DOWN, a.centerX(), a.centerY());
		touch(overlay, MotionEvent.ACTION_MOVE, a.centerX() - 250, a.centerY() - 400);
		touch(overlay, MotionEvent.ACTION_UP, a.centerX() - 250, a.centerY() - 400);
		a.offset(-250, -400);
		assertEquals(a, AppShared.DetectionArea);
		// Pressing 5 px inside the bottom-right corner grabs it for resizing. Moving to (+55, +75)
		// from the corner is a move of (60, 80) from the touch point, so right grows by 60 and
		// bottom by 80.
		touch(overlay, MotionEvent.ACTION_DOWN, a.right - 5, a.bottom - 5);
		touch(overlay, MotionEvent.ACTION_MOVE, a.right + 55, a.bottom + 75);
		touch(overlay, MotionEvent.ACTION_UP, a.right + 55, a.bottom + 75);
		a.right += 60;
		a.bottom += 80;
		assertEquals(a, AppShared.DetectionArea);
		// The area is saved as "left,top,right,bottom" under pref_detection_area_key.
		assertEquals(a.left + "," + a.top + "," + a.right + "," + a.bottom, PreferenceManager
				.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).getString("pref_detection_area_key", ""));

		// Two grey frames come before the single-shot run starts.
		feed(grey());
		feed(grey());
		DetectionTest.main.findViewById(R.id.imageButtonSingle).performClick();
		idle(1100);
		// a change where the area was is no longer watched
		feed(frame(oldBlock, BRIGHT, GREY));
		feed(grey());
		assertEquals(0, saved().size());
		// withBlock puts its change inside the moved area, which triggers one capture. The test
		// waits for ProcessingStatus to return to 0 before counting.
		feed(withBlock());
		waitFor(() -> AppShared.ProcessingStatus == 0);
		assertEquals(1, saved().size());
	}

	@Test
	public void aMovedAreaGetsBuffersOfItsScaledSize() {
		start("preview");
		Rect a = new Rect(AppShared.DetectionArea);
		View overlay = DetectionTest.main.findViewById(R.id.viewDetector);
		touch(overlay, MotionEvent.ACTION_DOWN, a.centerX(), a.centerY());
		touch(overlay, MotionEvent.ACTION_MOVE, a.centerX() - 20, a.centerY() - 20);
		touch(overlay, MotionEvent.ACTION_UP, a.centerX() - 20, a.centerY() - 20);
		float ratio = AppShared.gDetectionBitmapRatio;
		// Each side is truncated on its own before multiplying. For example, a width of 301 at
		// ratio 0.5 gives 150 columns.
		assertEquals((int) (a.width() * ratio) * (int) (a.height() * ratio), AppShared.gDetectionBitmapInt.length);
	}

	@Test
	public void advancedPanelSetsTheThresholdsAndTheContrastUsed() throws Exception {
		start("preview");
		AppMain main = DetectionTest.main;
		main.findViewById(R.id.buttonAdvancedSettings).performClick();
		settle();
		assertEquals(View.VISIBLE, main.findViewById(R.id.layoutContent).getVisibility());
		((CheckBox) main.findViewById(R.id.checkBoxUseAdvSettings)).performClick();
		assertTrue(AppShared.gUseAdvancedSettings);
		// sensitivity 50: a pixel counts from 45 levels, a trigger from 40 % of the area
		assertEquals(45, Preview.pixelThreshold);
		assertEquals(40, Preview.totalThresholdPct);
		SeekBar sensitivity = main.findViewById(R.id.seekBarSensitivity);
		sensitivity.setProgress(85);
		assertEquals("85", ((TextView) main.findViewById(R.id.textViewSensitivity)).getText().toString());
		assertEquals(10, Preview.pixelThreshold);
		assertEquals(cells(5), Preview.totalThreshold);
		// The value goes back to 50 so that the faint-change check below runs against the pixel
		// threshold of 45.
		sensitivity.setProgress(50);
		main.findViewById(R.id.buttonCancel).performClick();
		assertEquals(View.GONE, main.findViewById(R.id.layoutContent).getVisibility());

		// a faint change (25 levels of luma) stays below 45
		byte[] faint = frame(blockInFrame(), GREY + 25, GREY);
		feed(grey());
		main.findViewById(R.id.imageButtonSingle).performClick();
		idle(1100);
		feed(faint);
		assertEquals(0, saved().size());
		drawer(5);
		idle(100);

		// doubled contrast makes it count
		main.findViewById(R.id.buttonAdvancedSettings).performClick();
		((SeekBar) main.findViewById(R.id.seekBarContrast)).setProgress(200);
		assertEquals("2.0", ((TextView) main.findViewById(R.id.textViewContrast)).getText().toString());
		main.findViewById(R.id.buttonCancel).performClick();
		feed(grey());
		main.findViewById(R.id.imageButtonSingle).performClick();
		idle(1100);
		feed(faint);
		waitFor(() -> AppShared.ProcessingStatus == 0);
		assertEquals(1, saved().size());
	}

	@Test
	public void changeCameraGoesToTheFrontAndBackWithANewPreview() {
		start("preview");
		AppMain main = DetectionTest.main;
		FrameLayout layout = main.findViewById(R.id.layoutCameraView);
		View backPreview = layout.getChildAt(0);
		// Kept so the test can check that switching releases the back camera.
		Camera back = Preview.mCamera;

		main.findViewById(R.id.btnChangeCamera).performClick();
		settle();
		// The switch replaces the preview view with a new one, so surfaces are created again
		// before the camera checks.
		Device.createSurfaces(main.getWindow().getDecorView());
		assertTrue(Shadow.<ShadowCamera>extract(back).isReleased());
		assertEquals(1, layout.getChildCount());
		assertNotSame(backPreview, layout.getChildAt(0));
		// Camera id 1 goes with FrontCameraMode true; switching back gives id 0 and false.
		assertEquals(1, ShadowCamera.getLastOpenedCameraId());
		assertTrue(AppShared.FrontCameraMode);
		// the front camera's frames flow
		AppShared.gPreviewImage = null;
		feed(grey());
		assertTrue(AppShared.gPreviewImage != null);

		main.findViewById(R.id.btnChangeCamera).performClick();
		settle();
		Device.createSurfaces(main.getWindow().getDecorView());
		assertEquals(0, ShadowCamera.getLastOpenedCameraId());
		assertEquals(0, AppShared.CameraId);
		assertFalse(AppShared.FrontCameraMode);
		assertEquals(1, layout.getChildCount());
	}

	@Test
	public void blackoutFromTheProcessingDialogAndItsCloseButton() {
		start("preview");
		AppMain main = DetectionTest.main;
		// The single-shot button opens the processing dialog; the blackout stays hidden until the
		// dialog's button is pressed.
		main.findViewById(R.id.imageButtonSingle).performClick();
		Dialog dialog = ShadowDialog.getLatestDialog();
		View blackout = main.findViewById(R.id.layoutBlackout);
		assertFalse(blackout.getVisibility() == View.VISIBLE);

		dialog.findViewById(R.id.btnBlackoutPop).performClick();
		assertEquals(View.VISIBLE, blackout.getVisibility());
		assertEquals(View.VISIBLE, dialog.findViewById(R.id.layoutBlackoutPopup).getVisibility());
		dialog.findViewById(R.id.btnClose).performClick();
		// Close hides the blackout and its popup as INVISIBLE rather than GONE. ProcessingStatus
		// stays at 20, so the run is still going.
		assertEquals(View.INVISIBLE, blackout.getVisibility());
		assertEquals(View.INVISIBLE, dialog.findViewById(R.id.layoutBlackoutPopup).getVisibility());
		assertEquals(20, AppShared.ProcessingStatus);
		// The run is cancelled through the dialog and settled, so nothing is left running after
		// the test.
		dialog.findViewById(R.id.btnDialogCancel).performClick();
		settle();
	}

	@Test
	public void flipImageTurnsTheFramesAndTheDrawerIcon() {
		start("preview");
		ListView list = DetectionTest.main.findViewById(R.id.navigation_drawer_main);
		// Drawer item 9 toggles AppShared.ImageFlip and switches that item's icon between
		// rotate-down and rotate-up.
		drawer(9);
		assertTrue(AppShared.ImageFlip);
		assertEquals(R.drawable.btn_rotate_image_down, ((MyDrawerItem) list.getAdapter().getItem(9)).getImgResID());
		// a block at the camera's top left shows at the bottom right
		feed(frame(new Rect(0, 0, 40, 30), BRIGHT, GREY));
		Bitmap image = AppShared.gPreviewImage;
		// A 40x30 block at the frame's top left must show near the bottom right after the flip. &
		// 0xff reads the blue byte of the ARGB pixel: over 200 there and under 120 at (10, 10).
		assertTrue((image.getPixel(image.getWidth() - 10, image.getHeight() - 10) & 0xff) > 200);
		assertTrue((image.getPixel(10, 10) & 0xff) < 120);

		drawer(9);
		assertFalse(AppShared.ImageFlip);
		assertEquals(R.drawable.btn_rotate_image_up, ((MyDrawerItem) list.getAdapter().getItem(9)).getImgResID());
	}

	// ---------------------------------------------------------------------------------------------
	// the rules
	// ---------------------------------------------------------------------------------------------

	@Test
	public void thresholdsFollowTheSensitivitySetting() {
		start("preview");
		// Each row holds the preference value, the expected pixel threshold and the trigger
		// percentage. For example, "medium" expects a pixel threshold of 25 and a trigger at 30 %
		// of the area.
		String[][] cases = {{"high", "15", "15"}, {"medium", "25", "30"}, {"low", "30", "40"}};
		for (String[] c : cases) {
			// as on the way back from the settings screen
			PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
					.putString("pref_trigger_sensitivity_key", c[0]).commit();
			UtilGeneralHelper.LoadPreferenceSetting(DetectionTest.main);
			// The thresholds are checked after the single-shot button is pressed. Drawer item 5 is
			// opened after each case before the next one.
			DetectionTest.main.findViewById(R.id.imageButtonSingle).performClick();
			// c[0] is the assertion message, so a failure names its sensitivity level.
			assertEquals(c[0], Integer.parseInt(c[1]), Preview.pixelThreshold);
			assertEquals(c[0], cells(Integer.parseInt(c[2])), Preview.totalThreshold);
			drawer(5);
		}
	}

	@Test
	public void detectionLooksAtTheAreaTimesTheRatioOfTheScaledFrame() {
		start("preview");
		Rect a = AppShared.DetectionArea;
		float ratio = AppShared.gDetectionBitmapRatio;
		// The scaled preview is half the preview width.
		assertEquals(AppShared.gPreviewWidthScaled, AppShared.gPreviewWidth / 2);
		// bright all round the area, grey on it: the detection picture is all grey
		Rect area = areaInFrame();
		// Growing the area by 2 px on every side keeps the bright surround fully outside what
		// detection samples.
		area.inset(-2, -2);
		feed(frame(area, GREY, BRIGHT));
		Bitmap gray = AppShared.gDetectionBitmapGray;
		assertEquals((int) (a.width() * ratio), gray.getWidth());
		assertEquals((int) (a.height() * ratio), gray.getHeight());
		for (int x = 0; x < gray.getWidth(); x++) {
			for (int y = 0; y < gray.getHeight(); y++) {
				assertTrue((gray.getPixel(x, y) & 0xff) < 120);
			}
		}
	}

	@Test
	public void nv21DecodesToArgbWithOneColourPairPerTwoByTwo() {
		// 4x2: luma black, white, then two red-coloured pixels; V,U neutral for the left pair, red for the right
		byte[] nv21 = {16, (byte) 235, 82, 82, 16, (byte) 235, 82, 82, (byte) 128, (byte) 128, (byte) 240, 90};
		int[] argb = new int[8];
		UtilGeneralHelper.decodeYUV(argb, nv21, 4, 2);
		// Full white decodes to 0xfe per channel, not 0xff, and the test asserts that exact value.
		int black = 0xff000000, white = 0xfffefefe, red = 0xffff0000;
		assertArrayEquals(new int[] {black, white, red, red, black, white, red, red}, argb);
	}

	private static void touch(View view, int action, int x, int y) {
		// Down time, event time and meta state are 0. The event goes straight to the given view,
		// so x and y are in that view's coordinates.
		MotionEvent event = MotionEvent.obtain(0, 0, action, x, y, 0);
		view.dispatchTouchEvent(event);
		event.recycle();
	}

	/** The changed-pixel count that triggers: pct percent of the area in scaled-frame pixels. */
	private static int cells(int pct) {
		Rect a = AppShared.DetectionArea;
		float ratio = AppShared.gDetectionBitmapRatio;
		// The float product times pct is truncated to int before the integer division by 100. For
		// example, a 200x100 area at ratio 0.5 is 100 * 50 = 5000, and at 5 % that gives 25000 /
		// 100 = 250.
		return (int) (a.width() * ratio * (a.height() * ratio) * pct) / 100;
	}
}
