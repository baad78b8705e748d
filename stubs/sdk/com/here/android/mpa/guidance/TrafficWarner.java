// Stand-in for the HERE Android SDK's TrafficWarner (not served by the registry), written from the app's callers:
// holds its listeners and, while started, tells them the jams the stand-in's NavigationManager finds.
package com.here.android.mpa.guidance;

import java.lang.ref.WeakReference;

public final class TrafficWarner {
    private final WeakListeners<Listener> listeners = new WeakListeners<>();
    private boolean initialized;
    private boolean running;

    TrafficWarner() {
    }

    public boolean init() {
        initialized = true;
        return true;
    }

    public void start() {
        running = initialized;
    }

    public void stop() {
        running = false;
    }

    boolean isRunning() {
        return running;
    }

    void warn(TrafficNotification notification) {
        if (running) for (Listener l : listeners.live()) l.onTraffic(notification);
    }

    public void addListener(WeakReference<Listener> listener) {
        listeners.add(listener);
    }

    public void removeListener(Listener listener) {
        listeners.remove(listener);
    }

    public abstract static class Listener {
        public void onTraffic(TrafficNotification notification) {
        }
    }
}
