package kw.gov.paci.kuwaitfinderandroid.fragments

/**
 * Marks the voice package as loaded and sets up the voice instructions toggle
 * */

internal class VoicePackageLoadedHandler(
    private val fragment: NavFragment
) : (Boolean) -> Unit {
    override fun invoke(loaded: Boolean) {
        // A false result leaves the flag unset and the toggle uninitialized.
        if (loaded) {
            fragment.isVoicePackageLoaded = true
            fragment.initVoiceInstructionToggle()
        }
    }
}
