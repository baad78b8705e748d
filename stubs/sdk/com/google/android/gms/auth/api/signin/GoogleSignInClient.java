// Stand-in for Google Sign-In's GoogleSignInClient (not served by the registry; GoogleSignInOptions and
// GoogleSignInAccount are the real classes of play-services-base), written from the app's callers: its sign-in intent
// asks the account chooser for an account; see GoogleSignIn for the answer it expects.
package com.google.android.gms.auth.api.signin;

import android.content.Intent;

public class GoogleSignInClient {
    public static final String ACTION_SIGN_IN = "com.google.android.gms.auth.GOOGLE_SIGN_IN";
    private final GoogleSignInOptions options;

    GoogleSignInClient(GoogleSignInOptions options) {
        this.options = options;
    }

    public Intent getSignInIntent() {
        GoogleSignIn.pendingOptions = options;
        return new Intent(ACTION_SIGN_IN).putExtra("config", options);
    }
}
