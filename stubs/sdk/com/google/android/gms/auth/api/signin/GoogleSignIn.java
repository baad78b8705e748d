// Stand-in for Google Sign-In's GoogleSignIn (not served by the registry), written from the app's callers: the
// account chooser that answers the sign-in intent returns the chosen account in the result's extras "email" (and
// optionally "displayName"); no answer, or one without an email, is a cancelled sign-in. When the client asked for an
// ID token, the account gets an unsigned one (header.payload.) for that client id, naming the account.
package com.google.android.gms.auth.api.signin;

import android.app.Activity;
import android.content.Intent;
import android.util.Base64;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.Scope;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import org.json.JSONException;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.util.HashSet;
import java.util.UUID;

public final class GoogleSignIn {
    /** The options of the sign-in intent last handed out. */
    static GoogleSignInOptions pendingOptions;

    public static GoogleSignInClient getClient(Activity activity, GoogleSignInOptions options) {
        return new GoogleSignInClient(options);
    }

    public static Task<GoogleSignInAccount> getSignedInAccountFromIntent(Intent data) {
        String email = data == null ? null : data.getStringExtra("email");
        GoogleSignInOptions options = pendingOptions;
        if (email == null || options == null)
            return Tasks.forException(new ApiException(new Status(CommonStatusCodes.CANCELED)));
        String name = data.getStringExtra("displayName");
        String id = UUID.nameUUIDFromBytes(email.getBytes(StandardCharsets.UTF_8)).toString().replace("-", "");
        long now = System.currentTimeMillis() / 1000;
        String idToken;
        try {
            idToken = options.isIdTokenRequested() ? encode(new JSONObject().put("alg", "none")) + "."
                    + encode(new JSONObject().put("aud", options.getServerClientId()).put("sub", id)
                    .put("email", email).put("name", name).put("iat", now).put("exp", now + 3600)) + "." : null;
        } catch (JSONException e) {
            return Tasks.forException(e);
        }
        // The served class builds accounts through this factory: (id, idToken, email, displayName, givenName,
        // familyName, photoUrl, expirationTimeSecs, obfuscatedIdentifier, grantedScopes).
        return Tasks.forResult(GoogleSignInAccount.zaa(id, idToken, email, name, null, null, null, now + 3600, id,
                new HashSet<Scope>(options.getScopes())));
    }

    private static String encode(JSONObject json) {
        return Base64.encodeToString(json.toString().getBytes(StandardCharsets.UTF_8),
                Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP);
    }
}
