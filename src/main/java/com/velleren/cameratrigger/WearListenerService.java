/*
 * Receives messages from a paired wearable through the Wearable message API and turns each
 * recognised path into an android.os.Message for AppMain.WearHandler. Each message's Bundle
 * carries the "path", and usually a "command" code with either a "message", a "value" or an empty
 * EXTRA_MESSAGE. Every incoming message sets AppShared.gWearConnected and AppShared.gWearPath
 * before dispatch, and onDestroy clears the flag again. The start path is the one case that can
 * launch AppMain directly instead of posting to the handler. Both AppMain handlers are created on
 * demand before any branch uses them.
 */
package com.velleren.cameratrigger;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Message;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.wearable.MessageEvent;
import com.google.android.gms.wearable.Node;
import com.google.android.gms.wearable.Wearable;
import com.google.android.gms.wearable.WearableListenerService;

import java.util.Collection;
import java.util.HashSet;

public class WearListenerService extends WearableListenerService {
    /**
     * Used both as the Intent extra key when AppMain is launched and as a Bundle key, which is set
     * to an empty string in handler messages.
     */
    public static final String EXTRA_MESSAGE = "com.velleren.cameratrigger.EXTRA_MESSAGE";
    public static final String WEAR_MESSAGE_ACTION = "com.velleren.cameratrigger_WEAR_MESSAGE_ACTION";
    public static final int NotificationId = 1234567892;
    public static final String WEAR_PATH = "/cameratrigger_path";
    public static final String WEAR_PATH_IMAGE = "/cameratrigger_path/image";
    public static final String WEAR_PATH_SPLASH = "/cameratrigger_path/splash";

    public static final String START_ACTIVITY_PATH = "/start-activity";
    public static final String CLOSE_ACTIVITY_PATH = "/close-activity";
    public static final String MESSAGE_PATH = "/message";
    public static final String MESSAGE_PATH_HEART_BEAT = "/message-heartbeat";
    public static final String ACTION_PATH = "/action";
    public static final String SETTINGS_PATH = "/settings";
    public static final String SETTINGS_SET_PATH = "/settings-set";
    public static final String IMAGE_PATH = "/image";
    public static final String DATA_PATH = "/data";
    public static final String DATA_ITEM_RECEIVED_PATH = "/data-item-received";

    public static final String IMAGE_KEY = "photo";
    public static final String STATIC_MESSAGE = "static_message";
    // incoming
    public static final int ACTION_START_FROM_WEAR = 10000;
    public static final int ACTION_CLOSE_FROM_WEAR = 11000;
    public static final int ACTION_READY_FROM_WEAR = 12000;
    public static final int ACTION_FINISHED_FROM_WEAR = 13000;

    public static final int ACTION_COMMAND_SET_PICTURE_SIZE = 10011;
    public static final int ACTION_COMMAND_SET_VIDEO_SIZE = 10012;
    public static final int ACTION_COMMAND_SET_RECORD_MODE = 31001;
    public static final int ACTION_COMMAND_START_RECORDING = 31000;
    public static final int ACTION_COMMAND_STOP_RECORDING = 32000;
    public static final int ACTION_COMMAND_SET_PREVIEW_SIZE = 10013;
    public static final int ACTION_COMMAND_SET_FOCUS_MODE = 10014;
    public static final int ACTION_COMMAND_SET_FLASH_MODE = 10015;
    public static final int ACTION_COMMAND_SET_ZOOM = 10016;

    public static final int ACTION_COMMAND_STOP_CANCEL = 20030;
    public static final int ACTION_COMMAND_RECORD_VIDEO = 20020;
    public static final int ACTION_COMMAND_TAKE_PICTURE = 20010;
    public static final int ACTION_COMMAND_CHANGE_CAMERA = 20003;
    public static final int ACTION_COMMAND_PAUSE_PREVIEW = 20004;
    public static final int ACTION_COMMAND_START_PREVIEW = 20002;
    public static final int ACTION_COMMAND_STOP_PREVIEW = 20001;
    // requests
    public static final int ACTION_REQUEST_MAP_IMAGE = 31002;
    public static final int ACTION_REQUEST_MAP_ZOOM_IN = 31003;
    public static final int ACTION_REQUEST_MAP_ZOOM_OUT = 31004;
    public static final int ACTION_REQUEST_PREVIEW_IMAGE = 31005;

    public static final int ACTION_REQUEST_SETTINGS_ZOOM = 10006;
    public static final int ACTION_REQUEST_SETTINGS_FLASH_MODE = 1005;
    public static final int ACTION_REQUEST_SETTINGS_FOCUS_MODE = 1004;
    public static final int ACTION_REQUEST_SETTINGS_PREVIEW_SIZE = 1003;
    public static final int ACTION_REQUEST_SETTINGS_VIDEO_SIZE = 10002;
    public static final int ACTION_REQUEST_SETTINGS_PICTURE_SIZE = 10001;

    // outgoing
    public static final int ACTION_START_FROM_MOBILE = 20000;
    public static final int ACTION_CLOSE_FROM_MOBILE = 21000;
    public static final int ACTION_READY_FROM_MOBILE = 22000;
    public static final int ACTION_FINISHED_FROM_MOBILE = 23000;

    /**
     * Static, so it holds the most recently created service instance; it is assigned in onCreate.
     */
    private static Context mContext;


    /**
     * Built and connected once per service instance in onCreate and disconnected in onDestroy.
     */
    GoogleApiClient googleClient;


    @Override
    public void onCreate() {
        super.onCreate();
        mContext = this;

        if (googleClient == null) {
            googleClient = new GoogleApiClient.Builder(this)
                    .addApi(Wearable.API)
                    .build();
            googleClient.connect();
        }
    }


    public static void PrepareGoogleClient() {
    }


    @Override
    public void onDestroy() {
        super.onDestroy();

        try {
            // The flag is cleared before the disconnect, so it is reset even if disconnect throws;
            // that exception is only logged.
            AppShared.gWearConnected = false;

            if (googleClient != null) {
                googleClient.disconnect();
            }

        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }


    @Override
    public void onPeerConnected(Node node) {
    }

    @Override
    public void onPeerDisconnected(Node node) {
    }


    public static Collection<String> getNodes() {
        HashSet<String> results = new HashSet<String>();

        return results;
    }

    @Override
    public void onMessageReceived(MessageEvent messageEvent) {

        // Paths are matched exactly, so a path with no branch below sends nothing to the handler
        // but still updates the shared flag and path.
        String path = messageEvent.getPath();
        Bundle b = new Bundle();
        Message msg;

        // These are set before any branch runs, so they also change for unrecognised paths and for
        // payloads that are later dropped.
        AppShared.gWearConnected = true;
        AppShared.gWearPath = path;

        // Both handlers must exist before any branch calls AppMain.WearHandler.obtainMessage.
        if (AppMain.PreviewImageHandler == null) {
            AppMain.initPreviewImageHandler();
        }

        if (AppMain.WearHandler == null) {
            AppMain.InitWearHandler();
        }

        if (path.equals(START_ACTIVITY_PATH)) {
            boolean isActivityRunning = false;
            // With no stored context the activity is treated as not running, so a new launch is
            // attempted.
            if (AppShared.gContext != null) {
                isActivityRunning = UtilGeneralHelper.IsActivityRunning(AppShared.gContext, AppMain.class);
            }

            if (!isActivityRunning) {
                AppShared.gWearConnected = true;

                Intent launchIntent = new Intent(this, AppMain.class);
                launchIntent.putExtra(EXTRA_MESSAGE, ACTION_START_FROM_WEAR);
                // FLAG_ACTIVITY_NEW_TASK is required when starting an activity from a service
                // context; SINGLE_TOP with CLEAR_TOP reuses a running AppMain instead of stacking
                // a second one.
                launchIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
                        Intent.FLAG_ACTIVITY_SINGLE_TOP |
                        Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(launchIntent);

            } else {
                // The activity is already running, so the start request goes to the handler as
                // MESSAGE_OPEN_ACTIVITY rather than as a new launch.
                b.putString("path", path);
                b.putInt("command", ACTION_START_FROM_WEAR);
                b.putString(EXTRA_MESSAGE, "");
                msg = AppMain.WearHandler.obtainMessage(AppShared.MESSAGE_OPEN_ACTIVITY);
                msg.setData(b);
                msg.sendToTarget();
            }
        } else if (path.equals(CLOSE_ACTIVITY_PATH)) {
            b.putString("path", path);
            b.putInt("command",ACTION_CLOSE_FROM_WEAR);
            b.putString(EXTRA_MESSAGE, "");
            msg = AppMain.WearHandler.obtainMessage(AppShared.MESSAGE_CLOSE_ACTIVITY);
            msg.setData(b);
            msg.sendToTarget();
        } else if (path.equals(MESSAGE_PATH)) {

            try {
                // new String(byte[]) decodes with the platform default charset.
                String message = new String(messageEvent.getData());
                b = new Bundle();

                // The payload is compared as decimal text: "12000" or "13000" goes out as a status
                // message, and any other text, such as "hello", as a display message.
                if (message.equalsIgnoreCase(String.valueOf(ACTION_READY_FROM_WEAR)) ||
                        message.equalsIgnoreCase(String.valueOf(ACTION_FINISHED_FROM_WEAR))) {

                    msg = AppMain.WearHandler.obtainMessage(AppShared.MESSAGE_STATUS_MESSAGE);

                } else {
                    msg = AppMain.WearHandler.obtainMessage(AppShared.MESSAGE_DISPLAY_MESSAGE);
                }
                b.putString("path", path);
                b.putString("message", message);
                msg.setData(b);
                msg.sendToTarget();

            } catch (Exception ex) {
                ex.printStackTrace();
            }

        } else if (path.equals(ACTION_PATH)) {


            // The payload must be a decimal command code; for example "20010 " trims to 20010.
            // Text that does not parse is logged and dropped without a handler message.
            String message = new String(messageEvent.getData());
            int command;
            try {
                command = Integer.parseInt(message.trim());
            } catch (NumberFormatException ex) {
                ex.printStackTrace();
                return;
            }

            b = new Bundle();
            b.putString("path", path);
            b.putInt("command", command);
            b.putString(EXTRA_MESSAGE, "");
            msg = AppMain.WearHandler.obtainMessage(AppShared.MESSAGE_ACTION_COMMAND);
            msg.setData(b);
            msg.sendToTarget();



        } else if (path.equals(SETTINGS_SET_PATH)) {

            // payload format: "<command>:::<value>"
            String message = new String(messageEvent.getData());
            // For example, "10016:::3" gives command 10016 and value "3". "10016:::" splits to one
            // element, since split drops trailing empty strings, and is ignored. Any parts after
            // the second are not used.
            String[] tempValues = message.split(":::");
            if (tempValues.length < 2) {
                return;
            }

            int command;
            try {
                command = Integer.parseInt( tempValues[0].trim() );
            } catch (NumberFormatException ex) {
                ex.printStackTrace();
                return;
            }
            // The value is passed on untrimmed, unlike the command.
            String value = tempValues[1];

            b = new Bundle();
            b.putString("path", path);
            b.putInt("command", command);
            b.putString("value", value);
            b.putString(EXTRA_MESSAGE, "");
            msg = AppMain.WearHandler.obtainMessage(AppShared.MESSAGE_SETTINGS_SET);
            msg.setData(b);
            msg.sendToTarget();

        } else if (path.equals(SETTINGS_PATH)) {

            // settings requests are not handled here

        } else if (path.equals(IMAGE_PATH)) {

            // Uses the same handler code as ACTION_PATH; the receiver can only tell the two apart
            // by the "path" entry in the Bundle.
            String message = new String(messageEvent.getData());
            int command;
            try {
                command = Integer.parseInt(message.trim());
            } catch (NumberFormatException ex) {
                ex.printStackTrace();
                return;
            }

            b = new Bundle();
            b.putString("path", path);
            b.putInt("command", command);
            b.putString(EXTRA_MESSAGE, "");
            msg = AppMain.WearHandler.obtainMessage(AppShared.MESSAGE_ACTION_COMMAND);
            msg.setData(b);
            msg.sendToTarget();
        }

    }

}
