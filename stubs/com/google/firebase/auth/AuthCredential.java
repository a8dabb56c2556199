// Stand-in for Firebase's com.google.firebase.auth.AuthCredential: holds the Google id token it was made from.
package com.google.firebase.auth;

public class AuthCredential {
    final String mIdToken;

    AuthCredential(String idToken) {
        mIdToken = idToken;
    }
}
