// Stand-in for Firebase Auth's AuthCredential (not served by the registry), written from the app's callers: what a
// sign-in provider hands over (provider id, token and, for Twitter, the token secret).
package com.google.firebase.auth;

public class AuthCredential {
    final String provider;
    final String token;
    final String secret;

    AuthCredential(String provider, String token, String secret) {
        this.provider = provider;
        this.token = token;
        this.secret = secret;
    }
}
