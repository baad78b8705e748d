// Stand-in for Firebase Auth's FirebaseUser (not served by the registry), written from the app's callers: the signed-in
// user's id, whether it is anonymous, and the email, name and photo it signed in with.
package com.google.firebase.auth;

import android.net.Uri;

public class FirebaseUser {
    private final String uid;
    private final boolean anonymous;
    private final String email;
    private final String displayName;

    FirebaseUser(String uid, boolean anonymous, String email, String displayName) {
        this.uid = uid;
        this.anonymous = anonymous;
        this.email = email;
        this.displayName = displayName;
    }

    public String getUid() {
        return uid;
    }

    public boolean isAnonymous() {
        return anonymous;
    }

    public String getEmail() {
        return email;
    }

    public String getDisplayName() {
        return displayName;
    }

    /** No sign-in on this machine gives a profile photo. */
    public Uri getPhotoUrl() {
        return null;
    }
}
