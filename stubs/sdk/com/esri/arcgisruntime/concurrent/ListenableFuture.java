// Stand-in for the Esri ArcGIS Runtime SDK's ListenableFuture (not served by the registry), written from the app's callers.
package com.esri.arcgisruntime.concurrent;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

/**
 * The result of work that this stand-in finishes when it is asked for. Done listeners run later on
 * the main thread, where the app's listeners touch views.
 */
public class ListenableFuture<V> implements Future<V> {

    private static final Handler MAIN = new Handler(Looper.getMainLooper());

    private final V value;
    private final Throwable error;

    private ListenableFuture(V value, Throwable error) {
        this.value = value;
        this.error = error;
    }

    public static <V> ListenableFuture<V> completed(V value) {
        return new ListenableFuture<>(value, null);
    }

    public static <V> ListenableFuture<V> failed(Throwable error) {
        return new ListenableFuture<>(null, error);
    }

    public void addDoneListener(Runnable listener) {
        MAIN.post(listener);
    }

    @Override
    public boolean cancel(boolean mayInterruptIfRunning) {
        return false;
    }

    @Override
    public boolean isCancelled() {
        return false;
    }

    @Override
    public boolean isDone() {
        return true;
    }

    @Override
    public V get() throws ExecutionException {
        if (error != null) {
            throw new ExecutionException(error);
        }
        return value;
    }

    @Override
    public V get(long timeout, TimeUnit unit) throws ExecutionException {
        return get();
    }
}
