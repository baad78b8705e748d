// Stand-in for the HERE Android SDK's Router (not served by the registry), written from the app's callers.
package com.here.android.mpa.routing;

public interface Router {
    interface Listener<T, E> {
        void onProgress(int percent);

        void onCalculateRouteFinished(T result, E error);
    }
}
