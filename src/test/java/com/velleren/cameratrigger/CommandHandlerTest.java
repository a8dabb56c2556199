/*
 * Robolectric tests that post CommandData messages to CommandHandler.commandHandler and check
 * which listener method each one reaches. The listeners are two proxies that write every call into
 * the lists controller and remote. setUp stores an activity and the camera role in AppShared
 * before calling InitCommandHandler. Each send posts one message and idles the main looper, so the
 * handler has run before the next line. Tests switch AppShared.AppMode to choose which role's
 * rules apply.
 */
package com.velleren.cameratrigger;

import static com.velleren.cameratrigger.camera.Camera2Util.CommandMode.*;
import static com.velleren.cameratrigger.camera.Camera2Util.CommandName.*;
import static com.velleren.cameratrigger.camera.Camera2Util.CommonCommandValue.*;
import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.velleren.cameratrigger.camera.Camera2Util;
import com.velleren.cameratrigger.camera.Camera2Util.CommandType;
import com.velleren.cameratrigger.handlers.CommandHandler;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * CommandHandler turns received remote-camera commands into Process* calls on the listeners handed
 * in through InitCommandHandler (README): mvn test -Dtest=CommandHandlerTest
 */
@RunWith(RobolectricTestRunner.class)
public class CommandHandlerTest {

	/**
	 * Calls made on the first listener given to InitCommandHandler, which is also
	 * AppShared.gCommandEvents; the remote list gets calls on the second.
	 */
	private final List<String> controller = new ArrayList<>();
	private final List<String> remote = new ArrayList<>();

	@Before
	public void setUp() {
		// CommandHandler keeps the activity it finds in AppShared when it is first used.
		AppShared.gActivity = Robolectric.buildActivity(Activity.class).setup().get();
		AppShared.AppMode = AppShared.APPMODE_CAMERA;
		// The same recorder goes into AppShared and into the handler, so a call through either
		// reference lands in the controller list.
		AppShared.gCommandEvents = recorder(controller);
		CommandHandler.InitCommandHandler(AppShared.gCommandEvents, recorder(remote));
	}

	@Test
	public void example() {
		// This device is the camera (the controller): it acts on the remote's requests.
		send(CommandType.CAMERA_PARAM, PARAM_ISO, REQUEST_CHANGE, null, "400");
		// In camera mode, REQUEST_CHANGE and REQUEST_ACTION go to the controller, and
		// RESPONSE_CHANGE below does not.
		send(CommandType.CAMERA_ACTION, CAMERA_ACTION_CAPTURE, REQUEST_ACTION, null, "photo");
		// Connection state carries no mode; the CommonValue STATE_CONNECTED selects
		// ProcessStateChange.
		send(CommandType.CONNECTION_INFO, CONNECTION_INFO_STATE, null, STATE_CONNECTED, "peer");
		// Refused: a response is for the remote, the controller drops it.
		send(CommandType.CAMERA_PARAM, PARAM_ISO, RESPONSE_CHANGE, null, "800");

		// The list order matches the order of the sends, because send runs the looper after each
		// message.
		assertEquals(asList("ProcessIsoChange 400", "ProcessCaptureAction photo", "ProcessStateChange peer"), controller);
		assertEquals(Collections.emptyList(), remote);
	}

	@Test
	public void remoteHearsResponsesOnly() {
		AppShared.AppMode = AppShared.APPMODE_REMOTE;
		send(CommandType.CAMERA_INFO, CAMERA_INFO, RESPONSE_VALUES_LIST, null, "back,front");
		send(CommandType.CAMERA_PARAM, PARAM_CAPTURE_MODE, RESPONSE_CHANGE, null, "video");
		// In remote mode a REQUEST_CHANGE is dropped, so "on" is missing from the expected list.
		send(CommandType.CAMERA_PARAM, PARAM_FLASH, REQUEST_CHANGE, null, "on");
		send(CommandType.CAMERA_ACTION, CAMERA_ACTION_CAPTURE, RESPONSE_ACTION, null, "saved");
		// The recorder records only the method name when the call has no arguments, so the entry
		// is the bare "ProcessPreviewReady" even though Value is null.
		send(CommandType.PREVIEW, PREVIEW_DATA, RESPONSE_CONTENTS, null, null);
		// The same name and mode reach ProcessWifiInfoRequest in camera mode (see
		// connectionAndPreviewCommands); in remote mode they reach ProcessWifiInfoResponse.
		send(CommandType.CONNECTION_INFO, CONNECTION_INFO_NAME, REQUEST_VALUE, null, "ssid");
		send(CommandType.CONNECTION_INFO, CONNECTION_INFO_NAME, RESPONSE_CHANGE, null, "phone");
		send(CommandType.CONNECTION_INFO, CONNECTION_INFO_MESSAGE, null, null, "hello");

		assertEquals(asList("ProcessCameraInfoReceived back,front", "ProcessCameraModeChange video",
				"ProcessCaptureAction saved", "ProcessPreviewReady", "ProcessWifiInfoResponse ssid",
				"ProcessConnectedDeviceName phone", "ProcessMessage hello"), remote);
		assertEquals(Collections.emptyList(), controller);
	}

	@Test
	public void connectionAndPreviewCommands() {
		// A null listener leaves the one already handed in.
		CommandHandler.InitCommandHandler(null, null);
		// AppMode is still APPMODE_CAMERA from setUp, so these calls go to the controller list.
		send(CommandType.CONNECTION_INFO, CONNECTION_INFO_NAME, REQUEST_VALUE, null, "wifi?");
		send(CommandType.CONNECTION_INFO, CONNECTION_INFO_NAME, RESPONSE_CHANGE, null, "watch");
		// Only the first of the three close commands counts: it needs both REQUEST_ACTION and the
		// CommonValue WIFI.
		send(CommandType.CONNECTION_ACTION, CONNECTION_ACTION_CLOSE, REQUEST_ACTION, WIFI, "close");
		send(CommandType.CONNECTION_ACTION, CONNECTION_ACTION_CLOSE, REQUEST_ACTION, STATE_NONE, "not wifi");
		send(CommandType.CONNECTION_ACTION, CONNECTION_ACTION_CLOSE, RESPONSE_ACTION, WIFI, "not a request");
		// Preview quality goes by mode, whatever this device's role.
		send(CommandType.PREVIEW, PREVIEW_INFO, REQUEST_CHANGE, null, "low");
		send(CommandType.PREVIEW, PREVIEW_INFO, RESPONSE_CHANGE, null, "high");

		assertEquals(asList("ProcessWifiInfoRequest wifi?", "ProcessConnectedDeviceName watch",
				"ProcessWifiCloseRequest close", "ProcessPreviewQualityChanged low"), controller);
		// A RESPONSE_CHANGE preview reaches the remote listener even though this device is in
		// camera mode.
		assertEquals(asList("ProcessPreviewQualityChanged high"), remote);
	}

	@Test
	public void dropsCommandsItDoesNotKnow() {
		send(CommandType.CAMERA_INFO, SENSOR_INFO, REQUEST_VALUES_LIST, null, "name under the wrong type");
		send(CommandType.CAMERA_ACTION, PARAM_ISO, REQUEST_CHANGE, null, "name under the wrong type");
		send(null, PARAM_ISO, REQUEST_CHANGE, null, "no type");
		send(CommandType.CONNECTION_INFO, CONNECTION_INFO_STATE, null, WIFI, "not a state");
		// The name, type and mode are all valid here, yet no listener method is called for scene
		// mode.
		send(CommandType.CAMERA_PARAM, PARAM_SCENE_MODE, REQUEST_CHANGE, null, "no listener call");
		// Neither role: the Handle* methods act only for AppMode 1 or 2.
		AppShared.AppMode = 0;
		send(CommandType.CAMERA_PARAM, PARAM_ISO, REQUEST_CHANGE, null, "no role");

		assertEquals(Collections.emptyList(), controller);
		assertEquals(Collections.emptyList(), remote);
	}

	/** Sends one command to CommandHandler as a receiver would, and lets the main looper run it. */
	private static void send(CommandType type, Camera2Util.CommandName name, Camera2Util.CommandMode mode,
			Camera2Util.CommonCommandValue common, String value) {
		Camera2Util.CommandData data = new Camera2Util.CommandData();
		data.Type = type;
		data.Name = name;
		data.Mode = mode;
		data.CommonValue = common;
		data.Value = value;
		// The message's what is 0, and the CommandData rides in obj.
		CommandHandler.commandHandler.obtainMessage(0, data).sendToTarget();
		// Idling runs the queued message now, so the recorder has the call before send returns.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** A listener of both roles that writes down each call as "Method Value". */
	private static CommandHandler.CommandEventsRemote recorder(List<String> calls) {
		// The proxy implements only CommandEventsRemote, and the same kind of object is accepted
		// as the controller listener.
		return (CommandHandler.CommandEventsRemote) Proxy.newProxyInstance(CommandHandler.class.getClassLoader(),
				new Class<?>[] {CommandHandler.CommandEventsRemote.class}, (proxy, method, args) -> {
					// Every call that has arguments must have a CommandData first, or the cast
					// throws inside the handler.
					calls.add(args == null ? method.getName()
							: method.getName() + " " + ((Camera2Util.CommandData) args[0]).Value);
					return null;
				});
	}
}
