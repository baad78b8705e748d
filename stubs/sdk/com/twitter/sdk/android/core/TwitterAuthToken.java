// Stand-in for the Twitter Kit's TwitterAuthToken (not served by the registry), written from the app's callers: a
// user's token and secret.
package com.twitter.sdk.android.core;

public class TwitterAuthToken {
    public final String token;
    public final String secret;

    public TwitterAuthToken(String token, String secret) {
        this.token = token;
        this.secret = secret;
    }
}
