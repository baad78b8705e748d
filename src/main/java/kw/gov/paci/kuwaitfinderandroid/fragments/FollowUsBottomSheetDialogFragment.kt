/*
 * Shows a bottom sheet with three follow buttons, each opening the matching social media link from
 * the stored configuration through an ACTION_VIEW intent. All three handlers follow the same
 * steps: read the link, parse it, and start the activity. If no installed app can open the link,
 * the ActivityNotFoundException is logged and the sheet stays open without crashing.
 */
package kw.gov.paci.kuwaitfinderandroid.fragments

import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import androidx.fragment.app.FragmentManager
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import kw.gov.paci.kuwaitfinderandroid.KuwaitFinderApplication
import kw.gov.paci.kuwaitfinderandroid.R
import kw.gov.paci.kuwaitfinderandroid.helpers.Storage

class FollowUsBottomSheetDialogFragment : BottomSheetDialogFragment() {

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_follow_us_bottom_sheet, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        requireView().findViewById<LinearLayout>(R.id.btnTwitterFollow).setOnClickListener {
            try {
                val websiteIntent = Intent(Intent.ACTION_VIEW)
                // If the configuration or any step of its social media chain is null, the intent
                // gets an empty URI instead of failing here.
                websiteIntent.data = Uri.parse(Storage.config?.miscellaneous?.socialMedia?.twitter ?: "")
                startActivity(websiteIntent)
            } catch (e: ActivityNotFoundException) {
                KuwaitFinderApplication.getInstance().logError(e)
            }
        }

        requireView().findViewById<LinearLayout>(R.id.btnFacebookFollow).setOnClickListener {
            try {
                val websiteIntent = Intent(Intent.ACTION_VIEW)
                val facebookUrl = Storage.config?.miscellaneous?.socialMedia?.facebook ?: ""
                websiteIntent.data = Uri.parse(facebookUrl)
                startActivity(websiteIntent)
            } catch (e: ActivityNotFoundException) {
                KuwaitFinderApplication.getInstance().logError(e)
            }
        }

        requireView().findViewById<LinearLayout>(R.id.btnInstagramFollow).setOnClickListener {
            try {
                val websiteIntent = Intent(Intent.ACTION_VIEW)
                websiteIntent.data = Uri.parse(Storage.config?.miscellaneous?.socialMedia?.instagram ?: "")
                startActivity(websiteIntent)
            } catch (e: ActivityNotFoundException) {
                KuwaitFinderApplication.getInstance().logError(e)
            }
        }

    }

    /**
     * Same show override as the feedback sheet: commitAllowingStateLoss lets the sheet appear
     * after the host's state is saved, and an IllegalStateException is logged rather than thrown.
     */
    override fun show(manager: FragmentManager, tag: String?){
        try {
            val transaction = manager.beginTransaction()
            transaction.add(this, tag)
            transaction.commitAllowingStateLoss()
        }catch (e: IllegalStateException){
            KuwaitFinderApplication.getInstance().logError(e)
        }
    }
}
