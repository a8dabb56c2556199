/*
 * Robolectric tests that start AppMain with the Device.PhoneCamera shadow and check what the main
 * screen shows. The first test builds the activity, creates the preview surfaces and advances the
 * main looper three seconds before it checks the controls, the status texts and the drawer
 * entries. The second test uses a camera shadow that keeps its sensor orientation. It switches to
 * the front camera, turns the phone, and checks that the picture rotation parameter comes back the
 * same. turn changes the display rotation first and then delivers the matching configuration
 * change.
 */
package com.velleren.cameratrigger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.res.Configuration;
import android.hardware.Camera;
import android.os.Looper;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;

/** The phone app's start: AppMain's main screen and its drawer, as the launcher opens them. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = Device.PhoneCamera.class)
public class AppMainTest {

	@Test
	public void startShowsMainScreenAndDrawer() {
		Device.setUp();
		AppMain app = Robolectric.buildActivity(AppMain.class).setup().get();
		Device.createSurfaces(app.getWindow().getDecorView());
		// idleFor runs every main looper post due within three seconds, including delayed ones,
		// before anything is checked.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));

		ViewGroup camera = app.findViewById(R.id.layoutCameraView);
		// The preview must be the first child of the camera layout, and the camera must be open.
		assertTrue("the preview is in the camera view", camera.getChildAt(0) instanceof Preview);
		assertTrue(Preview.mCamera != null);
		for (int id : new int[] {R.id.imageButtonSingle, R.id.imageButtonNonStop, R.id.imageButtonTimelapse, R.id.imageViewMic, R.id.viewDetector}) {
			assertEquals(View.VISIBLE, app.findViewById(id).getVisibility());
		}
		// Only the first five characters are compared, so whatever follows the percentage is not
		// tested.
		assertEquals("80 % ", ((TextView) app.findViewById(R.id.textViewBatteryStatus)).getText().toString().substring(0, 5));
		assertTrue(((TextView) app.findViewById(R.id.textViewDisk)).getText().toString().contains("8192"));

		ListView drawer = app.findViewById(R.id.navigation_drawer_main);
		// 17 entries. Positions 2, 13 and 16 are checked by their title strings, so reordering the
		// drawer breaks these asserts.
		assertEquals(17, drawer.getAdapter().getCount());
		assertEquals(app.getString(R.string.title_drawer_main_start_trigger), ((MyDrawerItem) drawer.getAdapter().getItem(2)).getItemName());
		assertEquals(app.getString(R.string.title_drawer_main_dropbox_login), ((MyDrawerItem) drawer.getAdapter().getItem(13)).getItemName());
		assertEquals(app.getString(R.string.title_drawer_main_file_explorer), ((MyDrawerItem) drawer.getAdapter().getItem(16)).getItemName());
	}

	/** A camera whose sensor stays as mounted: ShadowCamera writes the display orientation into the sensor's. */
	@Implements(Camera.class)
	public static class MountedCamera extends Device.PhoneCamera {
		@Implementation
		protected void setDisplayOrientation(int degrees) {
			// The value is written by reflection into ShadowCamera's displayOrientation field
			// only, so the sensor orientation read from camera info keeps its mounted value.
			ReflectionHelpers.setField(ShadowCamera.class, this, "displayOrientation", degrees);
		}
	}

	@Test
	@Config(shadows = MountedCamera.class)
	public void turningThePhoneWithTheFrontCameraKeepsTheFrontCamerasPictureRotation() {
		DetectionTest.reset();
		ActivityController<AppMain> controller = Robolectric.buildActivity(AppMain.class).setup();
		AppMain app = controller.get();
		Device.createSurfaces(app.getWindow().getDecorView());
		app.findViewById(R.id.btnChangeCamera).performClick();
		// Surfaces are created again after the switch, as after the start.
		Device.createSurfaces(app.getWindow().getDecorView());
		// the front camera (sensor at 270) held upright
		assertEquals("270", Preview.mCamera.getParameters().get("rotation"));

		// Turning to landscape and back to portrait must end on the same rotation parameter as
		// before the turn.
		turn(controller, Surface.ROTATION_90, Configuration.ORIENTATION_LANDSCAPE);
		turn(controller, Surface.ROTATION_0, Configuration.ORIENTATION_PORTRAIT);
		assertEquals("270", Preview.mCamera.getParameters().get("rotation"));
	}

	private static void turn(ActivityController<AppMain> controller, int rotation, int orientation) {
		// The display rotation is set before the configuration change, so AppMain reads the new
		// rotation while it handles the change.
		shadowOf(controller.get().getWindowManager().getDefaultDisplay()).setRotation(rotation);
		Configuration config = new Configuration(controller.get().getResources().getConfiguration());
		config.orientation = orientation;
		controller.configurationChange(config);
		// Runs the work the change posted before the caller checks anything.
		shadowOf(Looper.getMainLooper()).idle();
	}
}
