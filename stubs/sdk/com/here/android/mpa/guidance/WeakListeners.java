// Part of the stand-in for the HERE Android SDK's guidance classes (not served by the registry): the weakly held
// listener lists the managers keep.
package com.here.android.mpa.guidance;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

final class WeakListeners<T> {
    private final List<WeakReference<T>> references = new ArrayList<>();

    void add(WeakReference<? extends T> reference) {
        T listener = reference == null ? null : reference.get();
        if (listener != null && !live().contains(listener)) references.add(new WeakReference<>(listener));
    }

    void remove(T listener) {
        for (int i = references.size() - 1; i >= 0; i--) {
            if (references.get(i).get() == listener) references.remove(i);
        }
    }

    /** The listeners still reachable, in the order they were added. */
    List<T> live() {
        List<T> result = new ArrayList<>();
        for (int i = 0; i < references.size(); ) {
            T listener = references.get(i).get();
            if (listener == null) {
                references.remove(i);
            } else {
                result.add(listener);
                i++;
            }
        }
        return result;
    }
}
