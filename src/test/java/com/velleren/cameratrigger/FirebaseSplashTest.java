package com.velleren.cameratrigger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.auth.api.signin.internal.SignInHubActivity;
import com.google.firebase.auth.FirebaseAuth;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import layout.FragmentFirebaseCamera;
import layout.FragmentFirebaseRegisterDevice;
import layout.FragmentFirebaseRemote;
import remoteserver.RemoteCameraServer;

/**
 * The remote camera screen (FirebaseSplash), started by intent as nothing in the app opens it,
 * against the remote camera server's stand-in on a free port of this machine.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-port-xhdpi")
public class FirebaseSplashTest {
	private static final String EMAIL = "ann@example.com";

	private RemoteCameraServer server;
	private String serverUrl;
	private final List<ActivityController<FirebaseSplash>> opened = new ArrayList<ActivityController<FirebaseSplash>>();

	@Before
	public void setUp() throws Exception {
		server = new RemoteCameraServer();
		serverUrl = "http://localhost:" + server.start(0) + "/dashboardcam";
		// The sign-in stand-in keeps its user for the whole sandbox, and FirebaseShared its account.
		FirebaseAuth.getInstance().signOut();
		FirebaseShared.GsAccount = null;
		FirebaseSplash.doNotReload = false;
		shadowOf(Looper.getMainLooper()).idle();
		newDevice(serverUrl, EMAIL);
	}

	@After
	public void tearDown() {
		for (ActivityController<FirebaseSplash> app : opened) close(app);
		server.stop();
	}

	@Test
	public void signInRegisterCameraThenRemoteRefreshUnregisterSignOut() throws Exception {
		// first phone: sign in, the server learns the user, the device has no mode yet
		ActivityController<FirebaseSplash> app = open();
		assertEquals(FirebaseSplash.FbSplashFragment.class, shown(app).getClass());
		signIn(app);
		waitFor(app, FragmentFirebaseRegisterDevice.class);
		assertEquals("Register Devices", text(app, R.id.textViewTitle));
		assertEquals(View.VISIBLE, app.get().findViewById(R.id.sign_out_button).getVisibility());
		assertFalse(ShadowDialog.getLatestDialog().isShowing());

		// register as camera: the camera fragment names this device as the server numbered it
		String cameraToken = prefs().getString("firebase_instance_id_token", "");
		click(shown(app).getView(), R.id.buttonRegisterCamera);
		waitFor(app, FragmentFirebaseCamera.class);
		assertEquals("CAMERA MODE", text(app, R.id.textViewTitle));
		assertEquals("Camera #" + FirebaseShared.CurrentDevice.Id + "\n" + cameraToken,
				((TextView) shown(app).getView().findViewById(R.id.textViewDevice)).getText().toString());
		close(app);

		// second phone of the same account: registers as remote and lists both devices
		newDevice(serverUrl, EMAIL);
		FirebaseAuth.getInstance().signOut();
		FirebaseShared.GsAccount = null;
		ActivityController<FirebaseSplash> remote = open();
		signIn(remote);
		waitFor(remote, FragmentFirebaseRegisterDevice.class);
		click(shown(remote).getView(), R.id.buttonRegisterRemote);
		waitFor(remote, FragmentFirebaseRemote.class);
		assertEquals("REMOTE CAMERAS", text(remote, R.id.textViewTitle));
		List<String> rows = rows(remote);
		assertEquals(2, rows.size());
		assertTrue(rows.get(0), rows.get(0).matches("robolectric / camera #\\d+"));
		assertTrue(rows.get(1), rows.get(1).matches("robolectric \\(this device\\) / remote #\\d+"));

		// a third phone registers as camera; refresh shows it
		FirebaseShared.RegisterUserDevice(EMAIL, "tablet-token", "camera");
		click(shown(remote).getView(), R.id.buttonRefresh);
		waitFor(() -> rows(remote).size() == 3);
		assertTrue(rows(remote).get(2), rows(remote).get(2).matches("robolectric / camera #\\d+"));

		// unregister: the server drops this device and the register fragment is back
		click(shown(remote).getView(), R.id.buttonUnregisterRemote);
		waitFor(remote, FragmentFirebaseRegisterDevice.class);
		assertEquals("", prefs().getString("firebase_device_mode", "?"));
		String devices = FirebaseShared.GetUserDevices(EMAIL);
		assertTrue(devices, devices.contains(cameraToken) && devices.contains("tablet-token"));
		assertFalse(devices, devices.contains(FirebaseShared.FbRefreshToken));

		// sign out: the splash fragment and the sign-in button again, the account forgotten
		click(remote.get().getWindow().getDecorView(), R.id.sign_out_button);
		waitFor(remote, FirebaseSplash.FbSplashFragment.class);
		assertEquals("REMOTE CAMERA", text(remote, R.id.textViewTitle));
		assertEquals(View.VISIBLE, remote.get().findViewById(R.id.sign_in_button).getVisibility());
		assertEquals(View.GONE, remote.get().findViewById(R.id.sign_out_button).getVisibility());
		assertNull(FirebaseAuth.getInstance().getCurrentUser());
		assertEquals("", prefs().getString("firebase_user_email", ""));
	}

	@Test
	public void signInWithoutAccountFailsAndRegisteredDeviceReopensInItsMode() throws Exception {
		// no Google account on the phone: sign-in is cancelled, nothing changes
		newDevice(serverUrl, "");
		ActivityController<FirebaseSplash> app = open();
		signIn(app);
		shadowOf(Looper.getMainLooper()).idle();
		assertNull(FirebaseAuth.getInstance().getCurrentUser());
		assertEquals(FirebaseSplash.FbSplashFragment.class, shown(app).getClass());
		assertEquals(View.VISIBLE, app.get().findViewById(R.id.sign_in_button).getVisibility());
		assertEquals("null", FirebaseShared.GetUser(EMAIL));

		// with an account: registered as camera, then the screen is opened again while signed in:
		// it goes straight to the camera fragment of the same device
		prefs().edit().putString("signin_account_email", EMAIL).apply();
		signIn(app);
		waitFor(app, FragmentFirebaseRegisterDevice.class);
		click(shown(app).getView(), R.id.buttonRegisterCamera);
		waitFor(app, FragmentFirebaseCamera.class);
		int cameraId = FirebaseShared.CurrentDevice.Id;
		close(app);
		app = open();
		waitFor(app, FragmentFirebaseCamera.class);
		assertTrue(((TextView) shown(app).getView().findViewById(R.id.textViewDevice)).getText().toString()
				.startsWith("Camera #" + cameraId + "\n"));
		assertEquals(View.VISIBLE, app.get().findViewById(R.id.sign_out_button).getVisibility());
	}

	@Test
	public void leavingWhileDevicesLoadShowsThemOnReturn() throws Exception {
		ActivityController<FirebaseSplash> app = open();
		signIn(app);
		waitFor(app, FragmentFirebaseRegisterDevice.class);
		click(shown(app).getView(), R.id.buttonRegisterCamera);
		waitFor(app, FragmentFirebaseCamera.class);
		close(app);

		// opened again: the user leaves as soon as the device list is being fetched
		ActivityController<FirebaseSplash> again = open();
		ShadowLooper main = shadowOf(Looper.getMainLooper());
		long end = System.currentTimeMillis() + 10000;
		while (again.get().findViewById(R.id.sign_out_button).getVisibility() != View.VISIBLE && System.currentTimeMillis() < end) {
			if (main.isIdle()) Thread.sleep(10); else main.runOneTask();
		}
		again.pause().stop();
		waitFor(again, FragmentFirebaseCamera.class);
		again.start().resume();
		assertEquals("CAMERA MODE", text(again, R.id.textViewTitle));
	}

	@Test
	public void serverUnreachableLeavesDeviceUnregistered() throws Exception {
		RemoteCameraServer closed = new RemoteCameraServer();
		String closedUrl = "http://localhost:" + closed.start(0) + "/dashboardcam";
		closed.stop();
		newDevice(closedUrl, EMAIL);
		ActivityController<FirebaseSplash> app = open();
		signIn(app);
		waitFor(app, FragmentFirebaseRegisterDevice.class);
		assertEquals("-1", FirebaseShared.ServerUserId);

		// registering fails: the mode stays empty and the register fragment is shown anew
		Fragment before = shown(app);
		click(before.getView(), R.id.buttonRegisterCamera);
		waitFor(() -> shown(app) != before && shown(app) instanceof FragmentFirebaseRegisterDevice);
		assertEquals("", prefs().getString("firebase_device_mode", "?"));
	}

	/** A fresh install: no instance id, no mode; the server's address and the phone's Google account. */
	private static void newDevice(String url, String email) {
		prefs().edit().clear()
				.putString("remote_server_url", url)
				.putString("signin_account_email", email)
				.putString("signin_account_name", "Ann")
				.commit();
	}

	private static SharedPreferences prefs() {
		return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
	}

	/** Starts FirebaseSplash by intent, as nothing in the app opens it. */
	private ActivityController<FirebaseSplash> open() {
		Context context = RuntimeEnvironment.getApplication();
		ActivityController<FirebaseSplash> app = Robolectric.buildActivity(FirebaseSplash.class,
				new Intent(context, FirebaseSplash.class)).setup();
		opened.add(app);
		shadowOf(Looper.getMainLooper()).idle();
		return app;
	}

	private static void close(ActivityController<FirebaseSplash> app) {
		if (!app.get().isDestroyed()) app.pause().stop().destroy();
	}

	/** Presses sign-in and hands the sign-in screen's answer back, as Android would. */
	private static void signIn(ActivityController<FirebaseSplash> app) {
		click(app.get().getWindow().getDecorView(), R.id.sign_in_button);
		ShadowActivity splash = shadowOf(app.get());
		Intent request = splash.getNextStartedActivityForResult().intent;
		Activity hub = Robolectric.buildActivity(SignInHubActivity.class, request).create().get();
		splash.receiveResult(request, shadowOf(hub).getResultCode(), shadowOf(hub).getResultIntent());
	}

	private static void click(View root, int id) {
		root.findViewById(id).performClick();
	}

	private static Fragment shown(ActivityController<FirebaseSplash> app) {
		return app.get().getSupportFragmentManager().findFragmentById(R.id.layout_fragment);
	}

	private static String text(ActivityController<FirebaseSplash> app, int id) {
		return ((TextView) app.get().findViewById(id)).getText().toString();
	}

	/** The device rows the remote fragment's list shows: "name / mode #id". */
	private static List<String> rows(ActivityController<FirebaseSplash> app) {
		ListView list = (ListView) shown(app).getView().findViewById(R.id.listViewDevices);
		List<String> rows = new ArrayList<String>();
		for (int i = 0; i < list.getChildCount(); i++) {
			View row = list.getChildAt(i);
			rows.add(((TextView) row.findViewById(R.id.textViewDeviceName)).getText() + " / "
					+ ((TextView) row.findViewById(R.id.textViewDeviceMode)).getText());
		}
		return rows;
	}

	private static void waitFor(ActivityController<FirebaseSplash> app, Class<? extends Fragment> fragment) throws Exception {
		waitFor(() -> fragment.isInstance(shown(app)) && shown(app).getView() != null);
	}

	/** Idles the main looper while the server calls run on their threads, for 10 s at most. */
	private static void waitFor(Callable<Boolean> done) throws Exception {
		long end = System.currentTimeMillis() + 10000;
		while (true) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
			if (done.call()) return;
			if (System.currentTimeMillis() > end) fail("timed out");
			Thread.sleep(20);
		}
	}
}
