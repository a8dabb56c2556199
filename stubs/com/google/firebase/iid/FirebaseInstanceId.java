// Stand-in for Firebase's com.google.firebase.iid.FirebaseInstanceId: the token is a random id made once per
// install and kept in the app's default SharedPreferences (key "firebase_instance_id_token"). The app never
// hands it a Context, so it takes the application from android.app.ActivityThread, as Firebase's own start-up
// provider would have given it.
package com.google.firebase.iid;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import java.util.UUID;

public class FirebaseInstanceId {
    private static final String PREF_TOKEN = "firebase_instance_id_token";
    private static final FirebaseInstanceId sInstance = new FirebaseInstanceId();

    public static FirebaseInstanceId getInstance() {
        return sInstance;
    }

    public synchronized String getToken() {
        Context app;
        try {
            app = (Context) Class.forName("android.app.ActivityThread").getMethod("currentApplication").invoke(null);
        } catch (Exception ex) {
            throw new IllegalStateException("No application to keep the instance id in", ex);
        }
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(app);
        String token = pref.getString(PREF_TOKEN, "");
        if (token.length() == 0) {
            token = UUID.randomUUID().toString();
            pref.edit().putString(PREF_TOKEN, token).apply();
        }
        return token;
    }
}
