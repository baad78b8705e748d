// Stand-in for the Twitter Kit's Twitter (not served by the registry), written from the app's callers: the kit's
// start-up; sign-in itself runs through Firebase Auth's provider sign-in, so nothing is set up here.
package com.twitter.sdk.android.core;

import android.content.Context;

public class Twitter {
    public static void initialize(Context context) {
    }
}
