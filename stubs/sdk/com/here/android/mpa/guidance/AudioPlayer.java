// Stand-in for the HERE Android SDK's AudioPlayer (not served by the registry), written from the app's callers.
package com.here.android.mpa.guidance;

public final class AudioPlayer {
    AudioPlayer() {
    }

    /** Stops the announcement playing; the stand-in speaks none, so nothing is playing. */
    public void stop() {
    }
}
