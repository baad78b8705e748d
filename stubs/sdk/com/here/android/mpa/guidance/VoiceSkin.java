// Stand-in for the HERE Android SDK's VoiceSkin (not served by the registry), written from the app's callers:
// a downloaded voice of the catalog.
package com.here.android.mpa.guidance;

public final class VoiceSkin {
    private final long id;

    VoiceSkin(long id) {
        this.id = id;
    }
}
