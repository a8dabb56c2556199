// Stand-in for Play services' com.google.android.gms.auth.api.signin.GoogleSignInApi: the sign-in intent opens
// the stand-in sign-in screen (SignInHubActivity), whose reply carries the account of the settings.
package com.google.android.gms.auth.api.signin;

import android.content.Intent;

import com.google.android.gms.auth.api.signin.internal.SignInHubActivity;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;

public class GoogleSignInApi {
    public Intent getSignInIntent(GoogleApiClient client) {
        return new Intent(client.getContext(), SignInHubActivity.class);
    }

    // No reply, or a reply without an e-mail, is a failed sign-in.
    public GoogleSignInResult getSignInResultFromIntent(Intent data) {
        String email = (data == null) ? null : data.getStringExtra(SignInHubActivity.EXTRA_EMAIL);
        if (email == null || email.length() == 0) return new GoogleSignInResult(null);
        return new GoogleSignInResult(new GoogleSignInAccount(email, data.getStringExtra(SignInHubActivity.EXTRA_DISPLAY_NAME)));
    }

    // The stand-in keeps no session, so signing out only reports success.
    public PendingResult<Status> signOut(GoogleApiClient client) {
        return new PendingResult<Status>(Status.RESULT_SUCCESS);
    }
}
