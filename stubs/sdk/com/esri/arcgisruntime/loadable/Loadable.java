// Stand-in for the Esri ArcGIS Runtime SDK's loadable resources (not served by the registry), written from the app's callers.
package com.esri.arcgisruntime.loadable;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

/**
 * Goes NOT_LOADED -> LOADING -> LOADED or FAILED_TO_LOAD. The work and every listener run on the
 * main thread. Done-loading listeners stay registered and run each time a load (or retry) ends,
 * and at once (posted) when added to a resource that is already done.
 */
public abstract class Loadable {

    private static final Handler MAIN = new Handler(Looper.getMainLooper());

    private final List<Runnable> doneLoadingListeners = new ArrayList<>();
    private final List<LoadStatusChangedListener> loadStatusChangedListeners = new ArrayList<>();
    private LoadStatus loadStatus = LoadStatus.NOT_LOADED;

    public LoadStatus getLoadStatus() {
        return loadStatus;
    }

    public void loadAsync() {
        if (loadStatus == LoadStatus.NOT_LOADED) {
            startLoading();
        }
    }

    /** Loads again only what has not loaded or has failed. */
    public void retryLoadAsync() {
        if (loadStatus == LoadStatus.NOT_LOADED || loadStatus == LoadStatus.FAILED_TO_LOAD) {
            startLoading();
        }
    }

    public void addDoneLoadingListener(Runnable listener) {
        doneLoadingListeners.add(listener);
        if (loadStatus == LoadStatus.LOADED || loadStatus == LoadStatus.FAILED_TO_LOAD) {
            MAIN.post(listener);
        }
    }

    public void addLoadStatusChangedListener(LoadStatusChangedListener listener) {
        loadStatusChangedListeners.add(listener);
    }

    /** The loading work, run on the main thread; it ends by calling finishLoading. */
    protected abstract void onLoad();

    /** Ends a load: a null error means LOADED, any other FAILED_TO_LOAD. */
    protected void finishLoading(Throwable error) {
        setLoadStatus(error == null ? LoadStatus.LOADED : LoadStatus.FAILED_TO_LOAD);
        for (Runnable listener : new ArrayList<>(doneLoadingListeners)) {
            listener.run();
        }
    }

    private void startLoading() {
        setLoadStatus(LoadStatus.LOADING);
        MAIN.post(this::onLoad);
    }

    private void setLoadStatus(LoadStatus status) {
        loadStatus = status;
        final LoadStatusChangedEvent event = new LoadStatusChangedEvent(this, status);
        MAIN.post(() -> {
            for (LoadStatusChangedListener listener : new ArrayList<>(loadStatusChangedListeners)) {
                listener.loadStatusChanged(event);
            }
        });
    }
}
