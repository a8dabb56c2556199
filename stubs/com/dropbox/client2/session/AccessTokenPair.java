// Stand-in for the Dropbox client2 SDK's com.dropbox.client2.session.AccessTokenPair: a signed-in user's token.
package com.dropbox.client2.session;

public class AccessTokenPair extends TokenPair {
    public AccessTokenPair(String key, String secret) {
        super(key, secret);
    }
}
