// Stand-in for the HERE Android SDK's VoiceCatalog (not served by the registry), written from the app's callers:
// the catalog lists an English and an Arabic voice; downloads complete on this machine and report on the main thread.
package com.here.android.mpa.guidance;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public final class VoiceCatalog {
    private static VoiceCatalog instance;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final List<VoicePackage> catalog = new ArrayList<>();
    private final java.util.Map<Long, VoiceSkin> localSkins = new HashMap<>();

    private VoiceCatalog() {
    }

    public static synchronized VoiceCatalog getInstance() {
        if (instance == null) instance = new VoiceCatalog();
        return instance;
    }

    /** Empty until the catalog is downloaded. */
    public List<VoicePackage> getCatalogList() {
        return new ArrayList<>(catalog);
    }

    public boolean isLocalCatalogAvailable() {
        return !catalog.isEmpty();
    }

    public boolean downloadCatalog(OnDownloadDoneListener listener) {
        handler.post(() -> {
            if (catalog.isEmpty()) {
                catalog.add(new VoicePackage(1, "eng", VoicePackage.Gender.FEMALE));
                catalog.add(new VoicePackage(2, "ara", VoicePackage.Gender.FEMALE));
            }
            listener.onDownloadDone(Error.NONE);
        });
        return true;
    }

    /** Downloads the voice of a catalog entry; an id the catalog does not list fails with UNKNOWN. */
    public boolean downloadVoice(long id, OnDownloadDoneListener listener) {
        handler.post(() -> {
            for (VoicePackage voicePackage : catalog) {
                if (voicePackage.getId() == id) {
                    voicePackage.local = true;
                    localSkins.put(id, new VoiceSkin(id));
                    listener.onDownloadDone(Error.NONE);
                    return;
                }
            }
            listener.onDownloadDone(Error.UNKNOWN);
        });
        return true;
    }

    public boolean isLocalVoiceSkin(long id) {
        return localSkins.containsKey(id);
    }

    /** Null unless the voice was downloaded. */
    public VoiceSkin getLocalVoiceSkin(long id) {
        return localSkins.get(id);
    }

    public interface OnDownloadDoneListener {
        void onDownloadDone(Error error);
    }

    public enum Error {
        NONE, NOT_ENOUGH_DISK_SPACE, UNKNOWN
    }
}
