package kw.gov.paci.kuwaitfinderandroid.fragments

import com.here.android.mpa.guidance.VoiceCatalog

/**
 * Applies the downloaded HERE voice skin to the NavigationManager voice guidance options
 * and passes the download result on to the callback
 * */
internal class VoiceSkinDownloadHandler(
    private val id: Long,
    private val onDownloadDone: (Boolean) -> Unit,
    private val fragment: NavFragment
) : (Boolean) -> Unit {
    override fun invoke(downloaded: Boolean) {
        if (downloaded) {
            val hereVoiceSkin = VoiceCatalog.getInstance().getLocalVoiceSkin(id)
            if (hereVoiceSkin != null) {
                fragment.navManager?.voiceGuidanceOptions?.voiceSkin = hereVoiceSkin
            }
        }
        // Runs whether or not the skin was applied, so a missing local skin or a null navManager
        // still passes true through.
        onDownloadDone(downloaded)
    }
}
