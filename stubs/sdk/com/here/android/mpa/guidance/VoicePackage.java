// Stand-in for the HERE Android SDK's VoicePackage (not served by the registry), written from the app's callers:
// an entry of the voice catalog.
package com.here.android.mpa.guidance;

public final class VoicePackage {
    private final long id;
    private final String marcCode;
    private final Gender gender;
    boolean local;

    VoicePackage(long id, String marcCode, Gender gender) {
        this.id = id;
        this.marcCode = marcCode;
        this.gender = gender;
    }

    public long getId() {
        return id;
    }

    /** The language as a MARC code, e.g. "eng". */
    public String getMarcCode() {
        return marcCode;
    }

    public Gender getGender() {
        return gender;
    }

    /** True once the voice is downloaded. */
    public boolean isLocal() {
        return local;
    }

    public enum Gender {
        FEMALE
    }
}
