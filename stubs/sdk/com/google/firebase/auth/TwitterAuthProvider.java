// Stand-in for Firebase Auth's TwitterAuthProvider (not served by the registry), written from the app's callers: turns
// a Twitter token and secret into a credential.
package com.google.firebase.auth;

public class TwitterAuthProvider {
    public static final String PROVIDER_ID = "twitter.com";

    public static AuthCredential getCredential(String token, String secret) {
        return new AuthCredential(PROVIDER_ID, token, secret);
    }
}
