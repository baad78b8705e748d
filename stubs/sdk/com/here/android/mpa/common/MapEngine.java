// Stand-in for the HERE Android SDK's MapEngine (not served by the registry), written from the app's callers:
// holds the application context and reports a completed initialisation on the main thread.
package com.here.android.mpa.common;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public final class MapEngine {
    private static MapEngine instance;
    private ApplicationContext appContext;

    private MapEngine() {
    }

    public static synchronized MapEngine getInstance() {
        if (instance == null) instance = new MapEngine();
        return instance;
    }

    public void init(ApplicationContext context, OnEngineInitListener listener) {
        appContext = context;
        new Handler(Looper.getMainLooper()).post(() -> listener.onEngineInitializationCompleted(OnEngineInitListener.Error.NONE));
    }

    static Context context() {
        ApplicationContext ctx = getInstance().appContext;
        return ctx != null ? ctx.context : null;
    }
}
