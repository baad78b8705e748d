// Stand-in for the Facebook SDK's FacebookCallback (its login works only against Facebook's servers), written from the
// app's callers: how a login ends.
package com.facebook;

public interface FacebookCallback<RESULT> {
    void onSuccess(RESULT result);

    void onCancel();

    void onError(FacebookException error);
}
