// Stand-in for the HERE Android SDK's OnEngineInitListener (not served by the registry), written from the app's callers.
package com.here.android.mpa.common;

public interface OnEngineInitListener {
    void onEngineInitializationCompleted(Error error);

    enum Error {
        NONE;

        public Throwable getThrowable() {
            return this == NONE ? null : new Exception("Map engine initialisation failed: " + name());
        }
    }
}
