// Stand-in for Play services' com.google.android.gms.auth.api.signin.GoogleSignInAccount: the account that the
// stand-in sign-in screen (SignInHubActivity) took from the settings. Its id is made from the e-mail and its id
// token is the e-mail, which the FirebaseAuth stand-in reads back; it has no photo (null, as
// Play services answers for an account without one).
package com.google.android.gms.auth.api.signin;

import android.net.Uri;

public class GoogleSignInAccount {
    private final String mEmail;
    private final String mDisplayName;

    GoogleSignInAccount(String email, String displayName) {
        mEmail = email;
        mDisplayName = displayName;
    }

    public String getId() {
        return Long.toString(mEmail.toLowerCase().hashCode() & 0xffffffffL);
    }

    public String getDisplayName() {
        return mDisplayName;
    }

    public String getIdToken() {
        return mEmail;
    }

    public Uri getPhotoUrl() {
        return null;
    }
}
