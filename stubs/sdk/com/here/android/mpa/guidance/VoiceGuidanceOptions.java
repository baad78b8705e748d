// Stand-in for the HERE Android SDK's VoiceGuidanceOptions (not served by the registry), written from the app's callers.
package com.here.android.mpa.guidance;

public final class VoiceGuidanceOptions {
    private VoiceSkin voiceSkin;

    VoiceGuidanceOptions() {
    }

    public VoiceSkin getVoiceSkin() {
        return voiceSkin;
    }

    public void setVoiceSkin(VoiceSkin voiceSkin) {
        this.voiceSkin = voiceSkin;
    }
}
