/*
 * Works the preference screens reached from AppMain's navigation drawer through their list rows
 * and dialogs, as a user would. Each test launches AppMain with its preview surface so the camera
 * is open, then opens a screen through a drawer position. It then checks the offered values and
 * summaries, the saved SharedPreferences, and what UtilGeneralHelper.LoadPreferenceSetting reads
 * back into AppShared. One test goes back to AppMain to check the camera parameters and trigger
 * state the choices produce. The static helpers are package-visible so other tests can drive the
 * same screens.
 */
package com.velleren.cameratrigger;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.hardware.Camera;
import android.os.Looper;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceGroup;
import android.preference.PreferenceManager;
import android.widget.ListView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The settings screens (AppSettings, drawer 8; AppNotificationSettings, drawer 7) as a user works them
 * from AppMain: what they show, what they save, and what the app then does with it.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = Device.PhoneCamera.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SettingsTest {

	/**
	 * AppMain stays open beneath each settings screen; open and back pause, stop and restart it in
	 * Android's order.
	 */
	private ActivityController<AppMain> main;
	private SharedPreferences prefs;

	@Before
	public void setUp() {
		phone();
		prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
	}

	/** The phone for these tests and NotificationTest's, and no state from an earlier test. */
	static void phone() {
		// Statics live on between tests in one JVM, so each is reset here after Device.setUp.
		Device.setUp();
		AppShared.CameraId = 0;
		AppShared.ProcessingStatus = 0;
		AppShared.gDataProcessing = false;
		AppShared.gPreviewData = null;
		AppShared.gPreviewImage = null;
		AppShared.gDetectionBitmapGray = null;
		AppShared.gUseAdvancedSettings = false;
		AppShared.TimeLapseRecord = false;
		AppMain.PreviewImageHandler = null;
		Preview.CreatePreviewImagesRunning = false;
		// a trigger needs no self-timer here (the detection start is kept in wall-clock time)
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putString("pref_trigger_selftimer_key", "0").commit();
	}

	// ---------------------------------------------------------------------------------------------
	// the jobs
	// ---------------------------------------------------------------------------------------------

	@Test
	public void settingsShowTheCamerasChoicesAndSaveWhatIsChosen() {
		main = launch();
		// Read from the camera the launched AppMain opened, so the lists can be checked against
		// what it reports.
		Camera.Parameters camera = Preview.mCamera.getParameters();
		PreferenceActivity settings = open(8, AppSettings.class).get();

		// the lists hold what the open camera can do, each showing its value
		assertArrayEquals(sizes(camera.getSupportedPictureSizes()), values(settings, "pref_camera_picturesize_key"));
		assertArrayEquals(sizes(camera.getSupportedPreviewSizes()), values(settings, "pref_camera_previewsize_key"));
		assertArrayEquals(new String[] {"320x240", "640x480", "1280x720"}, values(settings, "pref_camera_videosize_key"));
		assertArrayEquals(new String[] {"auto", "continuous-picture", "infinity"}, values(settings, "pref_camera_focusmode_key"));
		assertArrayEquals(new String[] {"off", "auto", "on", "torch"}, values(settings, "pref_camera_flashmode_key"));
		// The picture-size summary shows the value AppShared holds when the screen opens.
		assertEquals(AppShared.PrefPictureSize, summary(settings, "pref_camera_picturesize_key"));
		assertEquals("auto", summary(settings, "pref_camera_focusmode_key"));
		assertEquals("Medium", summary(settings, "pref_trigger_sensitivity_key"));

		// choose asserts each value is offered before picking it, so a renamed value fails here.
		choose(settings, "pref_trigger_output_key", "photo");
		choose(settings, "pref_trigger_sensitivity_key", "high");
		choose(settings, "pref_trigger_selftimer_key", "3");
		choose(settings, "pref_camera_picturesize_key", "320x240");
		choose(settings, "pref_camera_jpegquality_key", "70");
		choose(settings, "pref_camera_videosize_key", "1280x720");
		choose(settings, "pref_camera_videoduration_key", "30");
		choose(settings, "pref_camera_focusmode_key", "infinity");
		choose(settings, "pref_camera_flashmode_key", "torch");
		choose(settings, "pref_trigger_timelapse_interval_key", "5");
		// A tap on the checkbox row toggles it; it is expected checked afterwards.
		click(settings, "pref_record_sound_play_key");

		// each shows its new value
		assertEquals("Photo", summary(settings, "pref_trigger_output_key"));
		assertEquals("3 seconds", summary(settings, "pref_trigger_selftimer_key"));
		assertEquals("1280x720", summary(settings, "pref_camera_videosize_key"));
		assertEquals("torch", summary(settings, "pref_camera_flashmode_key"));
		assertTrue(((CheckBoxPreference) settings.findPreference("pref_record_sound_play_key")).isChecked());

		// and the app reads them back
		UtilGeneralHelper.LoadPreferenceSetting(RuntimeEnvironment.getApplication());
		assertEquals("photo", AppShared.PrefTriggerOutput);
		assertEquals("high", AppShared.PrefTriggerSensitivity);
		assertEquals("3", AppShared.PrefTriggerSelftimer);
		assertEquals("320x240", AppShared.PrefPictureSize);
		assertEquals("70", AppShared.PrefJpegQuality);
		assertEquals("1280x720", AppShared.PrefVideoSize);
		assertEquals("30", AppShared.PrefVideoDuration);
		assertEquals("infinity", AppShared.PrefFocusMode);
		assertEquals("torch", AppShared.PrefFlashMode);
		assertEquals("5", AppShared.PrefTimelapseInterval);
		assertTrue(AppShared.PrefPlaySound);
	}

	@Test
	public void chosenSettingsRunTheCameraAndTheTrigger() {
		main = launch();
		ActivityController<AppSettings> screen = open(8, AppSettings.class);
		PreferenceActivity settings = screen.get();
		choose(settings, "pref_camera_focusmode_key", "infinity");
		choose(settings, "pref_camera_flashmode_key", "torch");
		choose(settings, "pref_camera_picturesize_key", "320x240");
		choose(settings, "pref_trigger_sensitivity_key", "high");
		choose(settings, "pref_trigger_selftimer_key", "3");
		// Going back resumes AppMain and recreates its surfaces; the camera must then carry the
		// chosen focus, flash and picture size.
		back(screen);

		Camera.Parameters camera = Preview.mCamera.getParameters();
		assertEquals("infinity", camera.getFocusMode());
		assertEquals("torch", camera.getFlashMode());
		assertEquals(320, camera.getPictureSize().width);

		// The single-shot button starts a trigger with the 3 s self-timer: at 2.9 s the status is
		// still 20, and at 3.1 s it is 1000.
		main.get().findViewById(R.id.imageButtonSingle).performClick();
		idle(2900);
		// still in the self-timer
		assertEquals(20, AppShared.ProcessingStatus);
		idle(200);
		assertEquals(1000, AppShared.ProcessingStatus);
		// With high sensitivity both thresholds read 15.
		assertEquals(15, Preview.pixelThreshold);
		assertEquals(15, Preview.totalThresholdPct);
	}

	@Test
	public void notificationSettingsHoldTheNotificationOptionsAndSaveThem() {
		main = launch();
		PreferenceActivity settings = open(7, AppNotificationSettings.class).get();

		List<String> keys = new ArrayList<>();
		List<String> tests = new ArrayList<>();
		// Keyed rows are the options; keyless rows are the test actions, collected by title.
		collect(settings.getPreferenceScreen(), keys, tests);
		assertEquals(Arrays.asList(AppShared.PREF_NOTIFICATION_EMAIL_KEY, AppShared.PREF_NOTIFICATION_EMAIL_ADDRESS_KEY,
				AppShared.PREF_NOTIFICATION_PASSWORD_KEY, AppShared.PREF_NOTIFICATION_RECIPIENTS_KEY,
				AppShared.PREF_NOTIFICATION_SMTP_HOST_KEY, AppShared.PREF_NOTIFICATION_SMTP_PORT_KEY,
				AppShared.PREF_NOTIFICATION_SMTP_SSL_KEY, AppShared.PREF_NOTIFICATION_ATTACH_IMAGE_KEY,
				AppShared.PREF_NOTIFICATION_INTERVAL_KEY, AppShared.PREF_NOTIFICATION_TIMELAPSE_KEY,
				AppShared.PREF_NOTIFICATION_DROPBOX_KEY, AppShared.PREF_NOTIFICATION_DRIVE_KEY,
				AppShared.PREF_NOTIFICATION_DRIVE_VIDEO_KEY), keys);
		assertEquals(Arrays.asList("Send test email", "Test Dropbox upload", "Test Google Drive upload"), tests);
		assertEquals("smtp.gmail.com", summary(settings, AppShared.PREF_NOTIFICATION_SMTP_HOST_KEY));

		click(settings, AppShared.PREF_NOTIFICATION_EMAIL_KEY);
		type(settings, AppShared.PREF_NOTIFICATION_EMAIL_ADDRESS_KEY, "camera@example.com");
		type(settings, AppShared.PREF_NOTIFICATION_PASSWORD_KEY, "secret");
		type(settings, AppShared.PREF_NOTIFICATION_RECIPIENTS_KEY, "one@example.com,two@example.com");
		type(settings, AppShared.PREF_NOTIFICATION_SMTP_HOST_KEY, "127.0.0.1");
		type(settings, AppShared.PREF_NOTIFICATION_SMTP_PORT_KEY, "2525");
		// One tap turns SSL from its default on to off, hence PrefSmtpSsl false below.
		click(settings, AppShared.PREF_NOTIFICATION_SMTP_SSL_KEY);
		choose(settings, AppShared.PREF_NOTIFICATION_INTERVAL_KEY, "300");
		click(settings, AppShared.PREF_NOTIFICATION_DROPBOX_KEY);
		click(settings, AppShared.PREF_NOTIFICATION_DRIVE_KEY);

		assertEquals("127.0.0.1", summary(settings, AppShared.PREF_NOTIFICATION_SMTP_HOST_KEY));
		assertEquals("one@example.com,two@example.com", summary(settings, AppShared.PREF_NOTIFICATION_RECIPIENTS_KEY));
		// The value 300 shows as "5 minutes" and loads as the int 300.
		assertEquals("5 minutes", summary(settings, AppShared.PREF_NOTIFICATION_INTERVAL_KEY));

		UtilGeneralHelper.LoadPreferenceSetting(RuntimeEnvironment.getApplication());
		assertTrue(AppShared.PrefNotifyEmail);
		assertEquals("camera@example.com", AppShared.PrefEmailAddress);
		assertEquals("secret", AppShared.PrefPassword);
		assertEquals("one@example.com,two@example.com", AppShared.PrefRecipients);
		assertEquals("127.0.0.1", AppShared.PrefSmtpHost);
		assertEquals("2525", AppShared.PrefSmtpPort);
		assertFalse(AppShared.PrefSmtpSsl);
		assertEquals(300, AppShared.PrefNotificationInterval);
		assertTrue(AppShared.PrefNotifyDropbox);
		assertTrue(AppShared.PrefNotifyDrive);
		assertFalse(AppShared.PrefNotifyDriveVideo);
	}

	// ---------------------------------------------------------------------------------------------
	// the rules
	// ---------------------------------------------------------------------------------------------

	@Test
	public void aFixedFocusCameraWithoutFlashForcesItsOneModeAndTurnsFlashOff() {
		main = launch();
		// the phone's camera has one focus mode and no flash
		Camera.Parameters camera = Preview.mCamera.getParameters();
		// The test relies on getParameters handing back the shadow camera's own object, so these
		// edits reach the settings screen.
		camera.set("focus-mode-values", "fixed");
		camera.remove("flash-mode-values");
		PreferenceActivity settings = open(8, AppSettings.class).get();

		assertEquals("fixed", summary(settings, "pref_camera_focusmode_key"));
		// The screen saves the one forced mode, and an empty flash value, into preferences.
		assertEquals("fixed", prefs.getString("pref_camera_focusmode_key", null));
		assertFalse(settings.findPreference("pref_camera_flashmode_key").isEnabled());
		assertEquals("", prefs.getString("pref_camera_flashmode_key", null));
	}

	@Test
	public void aCameraThatReportsNoFocusModesStillOpensTheSettings() {
		main = launch();
		// With no focus list at all, the screen falls back to showing auto instead of failing.
		Preview.mCamera.getParameters().remove("focus-mode-values");
		PreferenceActivity settings = open(8, AppSettings.class).get();

		assertEquals("auto", summary(settings, "pref_camera_focusmode_key"));
	}

	// ---------------------------------------------------------------------------------------------
	// the device and the user
	// ---------------------------------------------------------------------------------------------

	/** Starts AppMain as the launcher does, with the camera's preview surface. */
	static ActivityController<AppMain> launch() {
		// setup runs create through resume; creating the surfaces then lets the preview open the
		// camera.
		ActivityController<AppMain> main = Robolectric.buildActivity(AppMain.class).setup();
		Device.createSurfaces(main.get().getWindow().getDecorView());
		return main;
	}

	/** Clicks a drawer entry of AppMain and starts the screen it asks for, as Android does. */
	private <T extends Activity> ActivityController<T> open(int position, Class<T> screen) {
		return open(main, position, screen);
	}

	static <T extends Activity> ActivityController<T> open(ActivityController<AppMain> main, int position, Class<T> screen) {
		// The drawer's listener starts an Intent, which Robolectric records instead of launching,
		// so the screen is built here from that intent.
		ListView drawer = main.get().findViewById(R.id.navigation_drawer_main);
		drawer.performItemClick(null, position, position);
		Intent intent = shadowOf(main.get()).getNextStartedActivity();
		assertEquals(screen.getName(), intent.getComponent().getClassName());
		// Android's order: the caller pauses, the new screen goes through create to resume, then
		// the caller stops; idle(0) runs what they posted.
		main.pause();
		ActivityController<T> controller = Robolectric.buildActivity(screen, intent).setup();
		main.stop();
		idle(0);
		return controller;
	}

	/** Back from a screen to AppMain. */
	private void back(ActivityController<?> screen) {
		back(main, screen);
	}

	static void back(ActivityController<AppMain> main, ActivityController<?> screen) {
		// The reverse order: the screen pauses, AppMain restarts, resumes and regains focus, then
		// the screen stops and is destroyed; surfaces are made again for AppMain's preview.
		screen.pause();
		main.restart().start().resume().windowFocusChanged(true);
		screen.stop().destroy();
		Device.createSurfaces(main.get().getWindow().getDecorView());
	}

	/** Taps the preference's row. */
	static void click(PreferenceActivity activity, String key) {
		Preference preference = activity.findPreference(key);
		ListView list = activity.getListView();
		// Finds the adapter row holding this very Preference object, compared by identity; fails
		// when the preference has no row.
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			if (list.getAdapter().getItem(i) == preference) {
				list.performItemClick(null, i, list.getItemIdAtPosition(i));
				idle(0);
				return;
			}
		}
		throw new AssertionError("no row for " + key);
	}

	/** Taps a list preference and picks the entry of the value. */
	static void choose(PreferenceActivity activity, String key, String value) {
		click(activity, key);
		// The dialog lists entries in entry-value order, so the value's index is the row to tap.
		int index = ((ListPreference) activity.findPreference(key)).findIndexOfValue(value);
		assertTrue(key + " offers " + value, index >= 0);
		ListView list = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
		list.performItemClick(null, index, index);
		idle(0);
	}

	/** Taps a text preference, types the text and presses OK. */
	static void type(PreferenceActivity activity, String key, String text) {
		// The tap opens the text dialog; OK commits the EditText's text to the preference.
		click(activity, key);
		((EditTextPreference) activity.findPreference(key)).getEditText().setText(text);
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle(0);
	}

	static String summary(PreferenceActivity activity, String key) {
		CharSequence summary = activity.findPreference(key).getSummary();
		// A missing summary stays null instead of becoming "null".
		return summary == null ? null : summary.toString();
	}

	private static String[] values(PreferenceActivity activity, String key) {
		CharSequence[] values = ((ListPreference) activity.findPreference(key)).getEntryValues();
		String[] result = new String[values.length];
		// Entry values as plain strings, in the order the list holds them.
		for (int i = 0; i < values.length; i++) result[i] = values[i].toString();
		return result;
	}

	private static String[] sizes(List<Camera.Size> sizes) {
		String[] result = new String[sizes.size()];
		// WIDTHxHEIGHT per size, for example 320x240, in the camera's order.
		for (int i = 0; i < result.length; i++) result[i] = sizes.get(i).width + "x" + sizes.get(i).height;
		return result;
	}

	/** The keys of the options, and the titles of the rows that have no key, in screen order. */
	private static void collect(PreferenceGroup group, List<String> keys, List<String> titles) {
		for (int i = 0; i < group.getPreferenceCount(); i++) {
			Preference preference = group.getPreference(i);
			// Nested groups are walked depth-first, so both lists keep screen order.
			if (preference instanceof PreferenceGroup) {
				collect((PreferenceGroup) preference, keys, titles);
			} else if (preference.getKey() != null) {
				keys.add(preference.getKey());
			} else {
				// A keyless row must have a title; a null title would throw here.
				titles.add(preference.getTitle().toString());
			}
		}
	}

	static void idle(long millis) {
		// Advances the main looper by the given time and runs what falls due; idle(0) runs only
		// work already queued.
		shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(millis));
	}
}
