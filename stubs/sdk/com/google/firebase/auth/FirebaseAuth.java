// Stand-in for Firebase Auth's FirebaseAuth (not served by the registry), written from the app's callers: keeps the
// current user of this app; anonymous sign-in makes a guest with a new uid; a credential signs in the user it names
// (Google ID tokens carry the account's id, email and name; other provider tokens name their user by themselves);
// custom tokens are those the app's server issues ("kf-token:<userId>:<email-or-phone>"); a provider sign-in
// completes at once for that provider; signOut forgets the user.
package com.google.firebase.auth;

import android.app.Activity;
import android.util.Base64;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.FirebaseApp;
import com.google.firebase.FirebaseException;

import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

public class FirebaseAuth {
    private FirebaseUser currentUser;

    private FirebaseAuth() {
    }

    public static FirebaseAuth getInstance() {
        return FirebaseApp.getInstance().get(FirebaseAuth.class, app -> new FirebaseAuth());
    }

    public FirebaseUser getCurrentUser() {
        return currentUser;
    }

    /** Provider sign-ins complete at once here, so none is ever left pending. */
    public Task<AuthResult> getPendingAuthResult() {
        return null;
    }

    public Task<AuthResult> signInAnonymously() {
        return signIn(new FirebaseUser(newUid(), true, null, null));
    }

    public Task<AuthResult> signInWithCredential(AuthCredential credential) {
        if (credential.token == null || credential.token.isEmpty())
            return Tasks.forException(new FirebaseException("The " + credential.provider + " credential has no token"));
        if (GoogleAuthProvider.PROVIDER_ID.equals(credential.provider)) {
            // An ID token is header.payload.signature; the payload is base64url JSON with sub, email and name.
            String[] parts = credential.token.split("\\.");
            try {
                JSONObject claims = new JSONObject(new String(
                        Base64.decode(parts[1], Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP),
                        StandardCharsets.UTF_8));
                return signIn(new FirebaseUser(uidOf(credential.provider, claims.getString("sub")), false,
                        claims.optString("email", null), claims.optString("name", null)));
            } catch (Exception e) {
                return Tasks.forException(new FirebaseException("Malformed Google ID token", e));
            }
        }
        return signIn(new FirebaseUser(uidOf(credential.provider, credential.token), false, null, null));
    }

    public Task<AuthResult> signInWithCustomToken(String token) {
        String[] parts = token == null ? new String[0] : token.split(":", 3);
        if (parts.length != 3 || !parts[0].equals("kf-token") || parts[1].isEmpty() || parts[2].isEmpty())
            return Tasks.forException(new FirebaseException("The custom token is not one the app's server issued"));
        return signIn(new FirebaseUser(parts[1], false, parts[2].contains("@") ? parts[2] : null, null));
    }

    public Task<AuthResult> startActivityForSignInWithProvider(Activity activity, OAuthProvider provider) {
        return signIn(new FirebaseUser(newUid(), false, null, null));
    }

    public void signOut() {
        currentUser = null;
    }

    private Task<AuthResult> signIn(FirebaseUser user) {
        currentUser = user;
        return Tasks.forResult(new AuthResult(user));
    }

    private static String newUid() {
        return UUID.randomUUID().toString().replace("-", "").substring(0, 28);
    }

    /** The same provider account always gets the same uid. */
    private static String uidOf(String provider, String accountKey) {
        return UUID.nameUUIDFromBytes((provider + ":" + accountKey).getBytes(StandardCharsets.UTF_8))
                .toString().replace("-", "").substring(0, 28);
    }
}
