package com.velleren.cameratrigger;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.os.Build;
import android.preference.PreferenceManager;
import android.util.Log;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.firebase.auth.FirebaseUser;
import com.velleren.cameratrigger.appx.AppConstants;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;

/**
 * State of the remote camera screens (FirebaseSplash and the fragments of package layout) and the
 * calls to the remote camera server. The server calls block, so they run on background threads;
 * each returns the JSON text of the reply, or "" when the call failed.
 *
 * Server calls, relative to the URL of the setting AppConstants.KEY_REMOTE_SERVER_URL:
 * GET users?email= (the user or null), POST users (email, uid, googleid), GET devices?email=,
 * POST devices (email, token, mode, name), DELETE devices?email=&token= (the device calls answer
 * the user's device list).
 */
public class FirebaseShared {
    private static final String PREF_USER_EMAIL = "firebase_user_email";
    private static final String PREF_DEVICE_MODE = "firebase_device_mode";
    private static final String PREF_ACCOUNT_NAME = "firebase_account_name";

    public static Resources GResources;
    public static GoogleApiClient GaClient;
    public static FirebaseUser FbUser;
    public static String FbRefreshToken = "";
    public static String FbUserEmail = "";
    /** "camera", "remote", or "" when this device is not registered. */
    public static String FbDeviceMode = "";
    public static String ServerUrl = AppConstants.DEFAULT_REMOTE_SERVER_URL;
    public static String ServerUserId = "-1";
    public static FcmUser ServerUser;
    /** Replaced as a whole by LoadUserDeviceList, so the device list adapter reads it through this field. */
    public static ArrayList<FcmDevice> ServerUserDevices;
    public static FcmDevice CurrentDevice;
    public static GoogleSignInAccount GsAccount;
    public static Bitmap GsAccountPhoto;
    public static String GsAccountName = "";

    /** A user as the server keeps it. */
    public static class FcmUser {
        public int Id = -1;
        public String Email = "";
    }

    /** A registered device of a user; DeviceToken is the device's FirebaseInstanceId token. */
    public static class FcmDevice {
        public int Id = -1;
        public int UserId = -1;
        public String DeviceToken = "";
        public String DeviceMode = "";
        public String DeviceName = "";
    }

    /** Forgets the signed-in user and everything the server said about it. */
    public static void ResetAuthorization() {
        FbUser = null;
        FbRefreshToken = "";
        ServerUserId = "-1";
        ServerUser = null;
        ServerUserDevices = null;
        CurrentDevice = null;
    }

    public static void LoadPreferences(Context context) {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        ServerUrl = pref.getString(AppConstants.KEY_REMOTE_SERVER_URL, AppConstants.DEFAULT_REMOTE_SERVER_URL);
        FbUserEmail = pref.getString(PREF_USER_EMAIL, "");
        FbDeviceMode = pref.getString(PREF_DEVICE_MODE, "");
        GsAccountName = pref.getString(PREF_ACCOUNT_NAME, "");
    }

    public static void SavePreferenceDeviceMode(Context context, String mode) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString(PREF_DEVICE_MODE, mode).apply();
    }

    public static void SavePreferenceAccountInfo(Context context, String name, String photoUrl) {
        GsAccountName = name;
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putString(PREF_ACCOUNT_NAME, name).apply();
    }

    /** On sign-out: the account and its server user are forgotten; the device mode is kept. */
    public static void ResetAccountInfo(Context context) {
        GsAccount = null;
        GsAccountPhoto = null;
        GsAccountName = "";
        FbUserEmail = "";
        ServerUserId = "-1";
        ServerUser = null;
        ServerUserDevices = null;
        CurrentDevice = null;
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .remove(PREF_ACCOUNT_NAME).remove(PREF_USER_EMAIL).apply();
    }

    /** Stores the server user (null when the server could not be reached). */
    public static void UpdateUserInformation(Context context, FcmUser user) {
        ServerUser = user;
        if (user == null) {
            ServerUserId = "-1";
            return;
        }
        ServerUserId = String.valueOf(user.Id);
        FbUserEmail = user.Email;
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString(PREF_USER_EMAIL, user.Email).apply();
    }

    public static String GetUser(String email) {
        return CallServer("GET", "/users", Param("email", email));
    }

    public static String RegisterUser(String email, String uid, String googleId) {
        return CallServer("POST", "/users", Param("email", email) + "&" + Param("uid", uid) + "&" + Param("googleid", googleId));
    }

    public static String GetUserDevices(String email) {
        return CallServer("GET", "/devices", Param("email", email));
    }

    public static String RegisterUserDevice(String email, String deviceToken, String mode) {
        return CallServer("POST", "/devices", Param("email", email) + "&" + Param("token", deviceToken)
                + "&" + Param("mode", mode) + "&" + Param("name", Build.MODEL));
    }

    public static String UnRegisterUserDevice(String email, String deviceToken) {
        return CallServer("DELETE", "/devices", Param("email", email) + "&" + Param("token", deviceToken));
    }

    /** Parses a user reply; null when it is no user. */
    public static FcmUser GetServerUser(String responseJson) {
        try {
            JSONObject json = new JSONObject(responseJson);
            FcmUser user = new FcmUser();
            user.Id = json.getInt("id");
            user.Email = json.optString("email");
            return user;
        } catch (Exception ex) {
            Log.i("DBG", "GetServerUser: " + ex.getMessage());
            return null;
        }
    }

    /** Parses a device list reply into ServerUserDevices; false (list unchanged) when it is no list. */
    public static boolean LoadUserDeviceList(String responseJson) {
        try {
            JSONArray json = new JSONArray(responseJson);
            ArrayList<FcmDevice> devices = new ArrayList<FcmDevice>();
            for (int i = 0; i < json.length(); i++) {
                JSONObject item = json.getJSONObject(i);
                FcmDevice device = new FcmDevice();
                device.Id = item.getInt("id");
                device.UserId = item.getInt("userId");
                device.DeviceToken = item.optString("token");
                device.DeviceMode = item.optString("mode");
                device.DeviceName = item.optString("name");
                devices.add(device);
            }
            ServerUserDevices = devices;
            return true;
        } catch (Exception ex) {
            Log.i("DBG", "LoadUserDeviceList: " + ex.getMessage());
            return false;
        }
    }

    /** This device in ServerUserDevices, found by user id and token; null when absent. */
    public static FcmDevice GetCurrentDevice(int userId, String deviceToken) {
        ArrayList<FcmDevice> devices = ServerUserDevices;
        if (devices == null) return null;
        for (FcmDevice device : devices) {
            if (device.UserId == userId && device.DeviceToken.equals(deviceToken)) return device;
        }
        return null;
    }

    public static void RemoveUnregisteredDevice(FcmDevice device) {
        if (ServerUserDevices != null) {
            ArrayList<FcmDevice> devices = new ArrayList<FcmDevice>();
            for (FcmDevice item : ServerUserDevices) {
                if (item.Id != device.Id) devices.add(item);
            }
            ServerUserDevices = devices;
        }
        if (CurrentDevice == device) CurrentDevice = null;
    }

    private static String Param(String name, String value) {
        try {
            return name + "=" + URLEncoder.encode(value == null ? "" : value, "UTF-8");
        } catch (Exception ex) {
            return name + "=";
        }
    }

    /** GET and DELETE send the parameters in the URL, POST as a form; returns the reply text or "". */
    private static String CallServer(String method, String path, String params) {
        String response = "";
        HttpURLConnection connection = null;
        try {
            boolean post = method.equals("POST");
            URL url = new URL(ServerUrl + path + (post ? "" : "?" + params));
            connection = (HttpURLConnection) url.openConnection();
            connection.setRequestMethod(method);
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(15000);
            if (post) {
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                OutputStream out = connection.getOutputStream();
                out.write(params.getBytes("UTF-8"));
                out.close();
            }
            BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream(), "UTF-8"));
            StringBuilder text = new StringBuilder();
            String line;
            while ((line = reader.readLine()) != null) text.append(line);
            reader.close();
            response = text.toString();
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            if (connection != null) connection.disconnect();
        }
        Log.i("DBG", method + " " + path + ": " + response);
        return response;
    }
}
