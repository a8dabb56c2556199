// Stand-in for Play services' com.google.android.gms.plus.Plus: the plain sign-in stand-in has no account, so
// clearing it does nothing and revoking access only disconnects the client.
package com.google.android.gms.plus;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;

public class Plus {
    public static final Api<Void> API = new Api<Void>();
    public static final Account AccountApi = new Account();

    public static class Account {
        public void clearDefaultAccount(GoogleApiClient client) {
        }

        public PendingResult<Status> revokeAccessAndDisconnect(GoogleApiClient client) {
            client.disconnect();
            return new PendingResult<Status>(Status.RESULT_SUCCESS);
        }
    }
}
