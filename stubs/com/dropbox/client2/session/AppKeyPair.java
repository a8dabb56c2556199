// Stand-in for the Dropbox client2 SDK's com.dropbox.client2.session.AppKeyPair: the app's key and secret.
package com.dropbox.client2.session;

public class AppKeyPair extends TokenPair {
    public AppKeyPair(String key, String secret) {
        super(key, secret);
    }
}
