/*
 * Drives the status bar of AppMain under Robolectric by changing what the shadowed platform
 * reports: StatFs volume sizes, sticky battery broadcasts, connectivity broadcasts and
 * accelerometer events. Each test then checks the view texts and icons, the fields of
 * Shared.gAppStatus and Shared.gSensorData, and the event calls recorded in heard. start() builds
 * the activity first and only then wraps Shared.gStatusEvents and Shared.gTimerEvent in recording
 * proxies, so anything dispatched while the activity is set up is never heard. Broadcast helpers
 * idle the main looper before returning, and timed checks are reached by advancing the looper
 * clock with idleFor.
 */
package com.velleren.cameratrigger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.BatteryManager;
import android.os.Environment;
import android.os.Looper;
import android.widget.ImageView;
import android.widget.TextView;

import com.velleren.cameratrigger.appx.Shared;
import com.velleren.cameratrigger.appx.interfaces.IStatusEvents;
import com.velleren.cameratrigger.services.AppTimerService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.util.ReflectionHelpers;

import java.lang.reflect.Proxy;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The status bar of AppMain (appx.MainServices and its services): battery, free space, network and
 * accelerometer, from the app's start.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = Device.PhoneCamera.class, qualifiers = "w360dp-h640dp-port-xhdpi")
public class StatusServicesTest {

	// ShadowStatFs counts 4096-byte blocks: 256 make a MB
	private static final int MB = 256;

	private Context app;
	private AppMain main;
	// what AppMain's IStatusEvents and the main timer's events hear, in order
	private final List<String> heard = new ArrayList<>();

	@Before
	public void setUp() {
		// Runs before each test, so every test starts from a 1000 MB volume with 800 MB free and
		// an empty heard list.
		Device.setUp();
		app = RuntimeEnvironment.getApplication();
		heard.clear();
		// a 1000 MB volume with 800 MB free
		disk(1000, 800);
	}

	/** Sets the size and free space of the external storage, in MB. */
	private static void disk(int totalMb, int freeMb) {
		// Counts are in 4096-byte blocks, so 800 MB becomes 800 * 256 = 204800 blocks; free and
		// available blocks are given the same value.
		ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), totalMb * MB, freeMb * MB, freeMb * MB);
	}

	/** The sticky battery broadcast that Android sends at each change. */
	private void battery(int level, int scale, int status, int plugged) {
		Intent intent = new Intent(Intent.ACTION_BATTERY_CHANGED)
				.putExtra(BatteryManager.EXTRA_LEVEL, level)
				.putExtra(BatteryManager.EXTRA_SCALE, scale)
				.putExtra(BatteryManager.EXTRA_STATUS, status)
				.putExtra(BatteryManager.EXTRA_PLUGGED, plugged);
		// The broadcast is sticky, so a receiver registered later still gets the last one;
		// batteryTextAndIconFollowTheBattery relies on this by sending before start().
		app.sendStickyBroadcast(intent);
		// Lets the receivers run before the caller asserts.
		idle();
	}

	private void network(NetworkInfo active) {
		ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		// Passing null leaves no active network; the broadcast below makes the receivers read it
		// again.
		shadowOf(cm).setActiveNetworkInfo(active);
		app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		idle();
	}

	/** A network as Android describes it (Robolectric's own have no type name). */
	private static NetworkInfo info(int type, String typeName, NetworkInfo.DetailedState state, NetworkInfo.State s) {
		NetworkInfo info = ShadowNetworkInfo.newInstance(state, type, 0, true, s);
		// Set by reflection because newInstance takes no type name;
		// networkConnectedAndDisconnected reads it back as NetworkStatus.TypeName.
		ReflectionHelpers.setField(info, "mTypeName", typeName);
		return info;
	}

	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Starts AppMain, then listens in on the events that MainServices hands on. */
	private void start() {
		main = Robolectric.buildActivity(AppMain.class).setup().get();
		// Each wrapper forwards to the object the app installed, so the app behaves as before
		// while its calls are recorded.
		Shared.gStatusEvents = listen(IStatusEvents.class, Shared.gStatusEvents);
		Shared.gTimerEvent = listen(AppTimerService.MainTimerEvent.class, Shared.gTimerEvent);
	}

	/** Passes each call on to target and notes it (with its arguments) in heard. */
	private <T> T listen(Class<T> type, T target) {
		return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[]{type}, (proxy, method, args) -> {
			// Only methods declared by the wrapped interface are recorded, and TimerElapsed is
			// forwarded but never noted, so the exact-list asserts stay small; a one-argument call
			// is recorded as e.g. RecordSessionCancel[low storage].
			if (method.getDeclaringClass() == type && !method.getName().equals("TimerElapsed"))
				heard.add(method.getName() + (args == null ? "" : Arrays.toString(args)));
			return method.invoke(target, args);
		}));
	}

	private String text(int id) {
		return ((TextView) main.findViewById(id)).getText().toString();
	}

	private Object batteryIcon() {
		// Drawables loaded from the same resource share one ConstantState, so assertSame against
		// icon() shows which resource the ImageView holds.
		return ((ImageView) main.findViewById(R.id.imageViewBattery)).getDrawable().getConstantState();
	}

	private Object icon(int drawable) {
		return main.getResources().getDrawable(drawable, null).getConstantState();
	}

	// ---- jobs, as a user sees them

	@Test
	public void batteryTextAndIconFollowTheBattery() {
		battery(45, 100, BatteryManager.BATTERY_STATUS_DISCHARGING, 0);
		start();
		// One second of looper time lets the scheduled refresh fill in the battery text.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertEquals("45 % ", text(R.id.textViewBatteryStatus));
		assertSame(icon(R.drawable.ic_action_battery), batteryIcon());

		battery(46, 100, BatteryManager.BATTERY_STATUS_CHARGING, BatteryManager.BATTERY_PLUGGED_AC);
		assertEquals("46 % ", text(R.id.textViewBatteryStatus));
		assertSame(icon(R.drawable.ic_action_battery_charging), batteryIcon());
	}

	@Test
	public void diskTextShowsFreeSpaceAndFollowsIt() {
		start();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		// 800 of 1000 MB free gives 80 %.
		assertEquals("80 % (800 mb)", text(R.id.textViewDisk));

		disk(1000, 500);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertEquals("50 % (500 mb)", text(R.id.textViewDisk));
	}

	@Test
	public void lowStorageIsReportedAndCancelsTheRecordSession() {
		start();
		disk(1000, 250);
		// A full minute of looper time lets the scheduled storage checks run and see the 250 MB
		// volume.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(1));

		assertEquals("25 % (250 mb)", text(R.id.textViewDisk));
		assertTrue(Shared.gAppStatus.StorageStatus.Low);
		assertFalse(Shared.gAppStatus.IsStorageEnoughForRecording());
		assertTrue(heard.toString(), heard.contains("StorageStatusEvent"));
		assertTrue(heard.toString(), heard.contains("RecordSessionCancel[low storage]"));
	}

	@Test
	public void networkChangeReachesAppMain() {
		network(info(ConnectivityManager.TYPE_WIFI, "WIFI", NetworkInfo.DetailedState.CONNECTED, NetworkInfo.State.CONNECTED));
		start();
		assertTrue(Shared.gAppStatus.NetworkStatus.Connected);

		network(null);
		// The first network change came before start(), so only this one is heard.
		assertEquals(List.of("NetworkStatusEvent"), heard);
		assertFalse(Shared.gAppStatus.NetworkStatus.Connected);
	}

	@Test
	public void sensorEventReachesAppMain() {
		SensorManager sm = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
		Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
		shadowOf(sm).addSensor(accelerometer);
		start();

		// at rest: 1 g, below the trigger threshold
		shadowOf(sm).sendSensorEventToListeners(accel(accelerometer, 0, 0, SensorManager.GRAVITY_EARTH));
		idle();
		assertEquals(List.of("SensorEvent"), heard);
		assertEquals(1.0, Shared.gSensorData.g, 1e-6);
		assertFalse(Shared.gSensorData.Triggered);

		// a 2 g jolt reaches the threshold
		shadowOf(sm).sendSensorEventToListeners(accel(accelerometer, 0, 2 * SensorManager.GRAVITY_EARTH, 0));
		idle();
		// One event for each sensor reading.
		assertEquals(2, heard.size());
		assertTrue(Shared.gSensorData.Triggered);
		assertEquals(2.0, Shared.gSensorData.gEvent, 1e-6);
	}

	private static SensorEvent accel(Sensor sensor, float x, float y, float z) {
		return SensorEventBuilder.newBuilder().setSensor(sensor).setTimestamp(1).setValues(new float[]{x, y, z}).build();
	}

	// ---- the rules these rest on

	@Test
	public void batteryPercentChargingAndLowBattery() {
		start();
		// level of scale, charging when charging or full
		battery(45, 50, BatteryManager.BATTERY_STATUS_FULL, BatteryManager.BATTERY_PLUGGED_USB);
		// 45 of a scale of 50 gives 90 %, and a full battery counts as charging.
		assertEquals(90f, Shared.gAppStatus.BatteryStatus.Percent, 1e-3);
		assertTrue(Shared.gAppStatus.BatteryStatus.Charging);
		assertTrue(Shared.gAppStatus.BatteryStatus.UsbPlug);
		assertTrue(heard.toString(), heard.contains("BatteryStatusEvent"));

		battery(6, 100, BatteryManager.BATTERY_STATUS_NOT_CHARGING, 0);
		assertFalse(Shared.gAppStatus.BatteryStatus.Charging);
		// At 6 % recording is still allowed, even without charging.
		assertTrue(Shared.gAppStatus.IsBatteryGoodForRecording());

		// 5 % on charge is good, 5 % on battery cancels the record session
		battery(5, 100, BatteryManager.BATTERY_STATUS_CHARGING, BatteryManager.BATTERY_PLUGGED_AC);
		assertTrue(Shared.gAppStatus.IsBatteryGoodForRecording());
		assertFalse(heard.toString(), heard.contains("RecordSessionCancel[low battery]"));
		battery(5, 100, BatteryManager.BATTERY_STATUS_DISCHARGING, 0);
		assertFalse(Shared.gAppStatus.IsBatteryGoodForRecording());
		// Only 5 % while discharging sends the cancel; at the same level on AC it did not.
		assertTrue(heard.toString(), heard.contains("RecordSessionCancel[low battery]"));
	}

	@Test
	public void lowStorageThreshold() {
		// 300 MB is the least that video recording needs (debug build): just above it is enough
		disk(1000, 301);
		start();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		// 301 MB is not low, while 300 MB below is low, so the boundary sits at 300 MB inclusive.
		assertFalse(Shared.gAppStatus.StorageStatus.Low);
		assertTrue(Shared.gAppStatus.IsStorageEnoughForRecording());

		disk(1000, 300);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(1));
		assertTrue(Shared.gAppStatus.StorageStatus.Low);
		assertFalse(Shared.gAppStatus.IsStorageEnoughForRecording());

		// space freed: reported once as ok, and the next check stays quiet
		disk(1000, 400);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(2));
		assertFalse(Shared.gAppStatus.StorageStatus.Low);
		assertTrue(Shared.gAppStatus.IsStorageEnoughForRecording());
		// Exactly two events: one for going low and one for recovering; checks that find the same
		// state add none, including the first one after start().
		assertEquals(2, heard.stream().filter(h -> h.equals("StorageStatusEvent")).count());
	}

	@Test
	public void networkConnectedAndDisconnected() {
		start();
		network(info(ConnectivityManager.TYPE_WIFI, "WIFI", NetworkInfo.DetailedState.CONNECTED, NetworkInfo.State.CONNECTED));
		assertTrue(Shared.gAppStatus.NetworkStatus.Connected);
		assertEquals("WIFI", Shared.gAppStatus.NetworkStatus.TypeName);

		// still connecting counts as not connected
		network(info(ConnectivityManager.TYPE_MOBILE, "MOBILE", NetworkInfo.DetailedState.CONNECTING, NetworkInfo.State.CONNECTING));
		assertFalse(Shared.gAppStatus.NetworkStatus.Connected);
		// A network that is not connected clears TypeName to an empty string.
		assertEquals("", Shared.gAppStatus.NetworkStatus.TypeName);
		// One NetworkStatusEvent for each of the two broadcasts.
		assertEquals(2, heard.size());
	}
}
