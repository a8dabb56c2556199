package com.velleren.cameratrigger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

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
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));

		ViewGroup camera = app.findViewById(R.id.layoutCameraView);
		assertTrue("the preview is in the camera view", camera.getChildAt(0) instanceof Preview);
		assertTrue(Preview.mCamera != null);
		for (int id : new int[] {R.id.imageButtonSingle, R.id.imageButtonNonStop, R.id.imageButtonTimelapse, R.id.imageViewMic, R.id.viewDetector}) {
			assertEquals(View.VISIBLE, app.findViewById(id).getVisibility());
		}
		assertEquals("80 % ", ((TextView) app.findViewById(R.id.textViewBatteryStatus)).getText().toString().substring(0, 5));
		assertTrue(((TextView) app.findViewById(R.id.textViewDisk)).getText().toString().contains("8192"));

		ListView drawer = app.findViewById(R.id.navigation_drawer_main);
		assertEquals(17, drawer.getAdapter().getCount());
		assertEquals(app.getString(R.string.title_drawer_main_start_trigger), ((MyDrawerItem) drawer.getAdapter().getItem(2)).getItemName());
		assertEquals(app.getString(R.string.title_drawer_main_dropbox_login), ((MyDrawerItem) drawer.getAdapter().getItem(13)).getItemName());
		assertEquals(app.getString(R.string.title_drawer_main_file_explorer), ((MyDrawerItem) drawer.getAdapter().getItem(16)).getItemName());
	}
}
