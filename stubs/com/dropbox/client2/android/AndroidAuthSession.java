// Stand-in for the Dropbox client2 SDK's com.dropbox.client2.android.AndroidAuthSession: a plain sign-in
// stand-in. startAuthentication shows nothing and counts as a completed sign-in; finishAuthentication then gives
// the session a local access token. A session made with a stored token is signed in; unlink signs out.
package com.dropbox.client2.android;

import android.content.Context;

import com.dropbox.client2.session.AccessTokenPair;
import com.dropbox.client2.session.AppKeyPair;
import com.dropbox.client2.session.Session;

public class AndroidAuthSession implements Session {
    private final AppKeyPair mAppKeyPair;
    private AccessTokenPair mAccessTokenPair;
    private boolean mAuthenticated = false;

    public AndroidAuthSession(AppKeyPair appKeyPair, AccessType type, AccessTokenPair accessTokenPair) {
        mAppKeyPair = appKeyPair;
        mAccessTokenPair = accessTokenPair;
    }

    public void startAuthentication(Context context) {
        mAuthenticated = true;
    }

    public boolean authenticationSuccessful() {
        return mAuthenticated || mAccessTokenPair != null;
    }

    public String finishAuthentication() throws IllegalStateException {
        if (!authenticationSuccessful()) throw new IllegalStateException("Authentication was not started.");
        if (mAccessTokenPair == null) mAccessTokenPair = new AccessTokenPair("local-" + mAppKeyPair.key, "local");
        return "local";
    }

    public void unlink() {
        mAccessTokenPair = null;
        mAuthenticated = false;
    }

    public AccessTokenPair getAccessTokenPair() {
        return mAccessTokenPair;
    }
}
