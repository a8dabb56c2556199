// Stand-in for Firebase's com.google.firebase.auth.FirebaseUser: the signed-in user; its uid is made from the
// e-mail, so one account always has the same uid.
package com.google.firebase.auth;

import java.util.UUID;

public class FirebaseUser {
    private final String mEmail;

    FirebaseUser(String email) {
        mEmail = email;
    }

    public String getUid() {
        return UUID.nameUUIDFromBytes(mEmail.toLowerCase().getBytes()).toString().replace("-", "");
    }

    public String getEmail() {
        return mEmail;
    }
}
