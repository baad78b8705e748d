// Stand-in for the Facebook SDK's LoginManager (its login works only against Facebook's servers), written from the
// app's callers: a login starts the login screen (action "com.facebook.LOGIN", extra "permissions") for a result;
// RESULT_OK issues a new access token to the registered callback, a result with an "error" extra fails with that
// message, any other result is a cancel.
package com.facebook.login;

import android.app.Activity;
import android.content.Intent;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;

import java.util.ArrayList;
import java.util.Collection;
import java.util.UUID;

public class LoginManager {
    public static final String ACTION_LOGIN = "com.facebook.LOGIN";
    public static final int REQUEST_CODE = 0xFB;
    private static LoginManager instance;

    private LoginManager() {
    }

    public static synchronized LoginManager getInstance() {
        if (instance == null) instance = new LoginManager();
        return instance;
    }

    public void logInWithReadPermissions(Activity activity, Collection<String> permissions) {
        activity.startActivityForResult(
                new Intent(ACTION_LOGIN).putStringArrayListExtra("permissions", new ArrayList<>(permissions)),
                REQUEST_CODE);
    }

    public void registerCallback(CallbackManager callbackManager, FacebookCallback<LoginResult> callback) {
        callbackManager.register(REQUEST_CODE, (resultCode, data) -> {
            String error = data == null ? null : data.getStringExtra("error");
            if (error != null) callback.onError(new FacebookException(error));
            else if (resultCode == Activity.RESULT_OK)
                callback.onSuccess(new LoginResult(new AccessToken(UUID.randomUUID().toString())));
            else callback.onCancel();
        });
    }
}
