// Stand-in for Play services' sign-in screen (com.google.android.gms.auth.api.signin.internal.SignInHubActivity):
// it shows nothing and answers at once with the account of the default SharedPreferences keys
// "signin_account_email" and "signin_account_name"; with no e-mail set there is no account and it answers
// RESULT_CANCELED.
package com.google.android.gms.auth.api.signin.internal;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;

public class SignInHubActivity extends Activity {
    public static final String EXTRA_EMAIL = "email";
    public static final String EXTRA_DISPLAY_NAME = "display_name";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);
        String email = pref.getString("signin_account_email", "");
        if (email.length() == 0) {
            setResult(RESULT_CANCELED);
        } else {
            setResult(RESULT_OK, new Intent()
                    .putExtra(EXTRA_EMAIL, email)
                    .putExtra(EXTRA_DISPLAY_NAME, pref.getString("signin_account_name", email)));
        }
        finish();
    }
}
