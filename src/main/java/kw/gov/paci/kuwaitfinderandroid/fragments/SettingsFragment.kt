/*
 * Builds the settings screen: the language and results rows open single-choice dialogs backed by
 * Storage, the navigation and notification rows open child screens through MainActivity, and the
 * clear-history row confirms and then runs a background task. onViewCreated wires every row after
 * the view exists, so each init helper can use requireView(). The history row's visibility follows
 * the user LiveData shared with the host activity. Changing language stores the choice, updates
 * topic subscriptions and may set application locales, then relaunches the task and exits the
 * process.
 */
package kw.gov.paci.kuwaitfinderandroid.fragments

import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Typeface
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatDelegate
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.res.ResourcesCompat
import androidx.core.os.LocaleListCompat
import androidx.core.widget.NestedScrollView
import androidx.fragment.app.Fragment
import androidx.fragment.app.activityViewModels

import kotlin.KotlinNullPointerException

import kw.gov.paci.kuwaitfinderandroid.BaseActivity
import kw.gov.paci.kuwaitfinderandroid.KuwaitFinderApplication
import kw.gov.paci.kuwaitfinderandroid.MainActivity
import kw.gov.paci.kuwaitfinderandroid.R
import kw.gov.paci.kuwaitfinderandroid.communication.tasks.user.ClearHistoryTask
import kw.gov.paci.kuwaitfinderandroid.data.enums.Language
import kw.gov.paci.kuwaitfinderandroid.data.viewModels.UserViewModel
import kw.gov.paci.kuwaitfinderandroid.helpers.NotificationTopicsManager
import kw.gov.paci.kuwaitfinderandroid.helpers.Storage

class SettingsFragment : Fragment() {

    /**
     * Scoped to the host activity, so this fragment sees the same user state as other fragments in
     * that activity.
     */
    private val userViewModel: UserViewModel by activityViewModels()
    /**
     * Kept as a builder so each show() creates a fresh dialog; stays null if building threw.
     */
    private var languageDialog: AlertDialog.Builder? = null

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_settings_layout, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Bound to viewLifecycleOwner, so updates stop when the view is destroyed; the history row
        // is hidden while no user is present.
        userViewModel.userObserver.observe(viewLifecycleOwner) { user ->
            requireView().findViewById<ConstraintLayout>(R.id.containerHistory).visibility =
                if (user == null) View.GONE else View.VISIBLE
        }
        // These helpers call requireView(), so they must run here, after the view exists.
        initLanguageToggle()
        initResultsDisplayToggle()
        initNavigationView()
        initNotificationsView()
        initClearHistory()
    }

    private fun initLanguageToggle() {
        createLanguageDialog()
        // Set once from Storage; no refresh is needed because picking the other language restarts
        // the app.
        requireView().findViewById<TextView>(R.id.tvLanguageCurrent).text =
            if (Storage.isArabic()) getString(R.string.arabic) else getString(R.string.english)
        requireView().findViewById<ConstraintLayout>(R.id.containerLanguage).setOnClickListener {
            // If the builder is still null, the click only retries building it, and the dialog
            // appears on the next click.
            languageDialog?.show() ?: createLanguageDialog()
        }
    }

    private fun initResultsDisplayToggle() {
        // Shows the stored preference; the dialog in showResultsDisplayDialog updates this same
        // label on selection.
        requireView().findViewById<TextView>(R.id.tvResultsPreferenceCurrent).text =
            if (Storage.isResultsDisplayOnMap()) getString(R.string.lbl_results_map)
            else getString(R.string.lbl_results_list)
        requireView().findViewById<ConstraintLayout>(R.id.containerResultsDisplay)
            .setOnClickListener { showResultsDisplayDialog() }
    }

    private fun initNavigationView() {
        // The row shows only when the config flag is exactly true; a null config or navigation
        // section hides it.
        requireView().findViewById<ConstraintLayout>(R.id.layoutSafetyCamera)
            .visibility = if (Storage.config?.navigation?.safetySpotsEnabled == true) View.VISIBLE else View.GONE
        // Child screens are requested by simple class name, and a click does nothing if the host
        // is not a MainActivity.
        requireView().findViewById<ConstraintLayout>(R.id.layoutNavigationMapSettings).setOnClickListener {
            (activity as? MainActivity)?.openFragment(NavigationMapSettingsFragment::class.java.simpleName)
        }
        requireView().findViewById<ConstraintLayout>(R.id.layoutRoutePreference).setOnClickListener {
            (activity as? MainActivity)?.openFragment(RoutePreferenceFragment::class.java.simpleName)
        }
        requireView().findViewById<ConstraintLayout>(R.id.layoutSpeedOptions).setOnClickListener {
            (activity as? MainActivity)?.openFragment(SpeedOptionsFragment::class.java.simpleName)
        }
        requireView().findViewById<ConstraintLayout>(R.id.layoutSafetyCamera).setOnClickListener {
            (activity as? MainActivity)?.openFragment(SafetyCameraOptionsFragment::class.java.simpleName)
        }
    }

    private fun initNotificationsView() {
        requireView().findViewById<ConstraintLayout>(R.id.layoutPushNotifications)
            .setOnClickListener {
                (activity as? MainActivity)?.openFragment(PushNotificationsFragment::class.java.simpleName)
            }
    }

    private fun initClearHistory() {
        requireView().findViewById<ConstraintLayout>(R.id.layoutClearHistory).setOnClickListener {
            showDialog()
        }
    }

    private fun createLanguageDialog() {
        try {
            val choice: Array<CharSequence> = arrayOf(
                getString(R.string.english), getString(R.string.arabic)
            )
            // Index 0 is English and 1 is Arabic, matching the order of choice.
            val selected = if (Storage.isArabic()) 1 else 0
            languageDialog = AlertDialog.Builder(requireActivity())
                .setSingleChoiceItems(choice, selected) { dialog, which ->
                    when {
                        Storage.isArabic() && which != 1 -> {
                            restartAndChangeLanguage(0)
                        }
                        !Storage.isArabic() && which != 0 -> {
                            restartAndChangeLanguage(1)
                        }
                        else -> dialog.dismiss()
                    }
                }
            // The created dialog is discarded; only the builder is kept for later show() calls.
            languageDialog?.create()
        } catch (ex: KotlinNullPointerException) {
            KuwaitFinderApplication.getInstance().logError(ex)
        }
    }

    private fun showResultsDisplayDialog() {
        try {
            val choice: Array<CharSequence> = arrayOf(
                getString(R.string.lbl_results_map), getString(R.string.lbl_results_list)
            )
            // Here index 0 is map and 1 is list, the same order as choice.
            val selected = if (Storage.isResultsDisplayOnMap()) 0 else 1
            AlertDialog.Builder(requireActivity())
                .setSingleChoiceItems(choice, selected) { dialog, which ->
                    Storage.setResultsDisplayOnMap(which == 0)
                    requireView().findViewById<TextView>(R.id.tvResultsPreferenceCurrent).text = choice[which]
                    dialog.dismiss()
                }.create().show()
        } catch (ex: KotlinNullPointerException) {
            KuwaitFinderApplication.getInstance().logError(ex)
        }
    }

    private fun showDialog() {
        val alert = AlertDialog.Builder(requireContext())
            .setMessage(getString(R.string.dialog_clear_history))
            .setPositiveButton(getString(R.string.btn_clear)) { _,_ ->
                requireView().findViewById<ConstraintLayout>(R.id.layoutClearHistory).isEnabled = false
                // The row is disabled first so repeated taps cannot start overlapping clear
                // requests. A null result counts as failure, and the snackbar appears only when
                // MainActivity reports no internet.
                ClearHistoryTask().execute { result ->
                    if (result == null) {
                        val mainActivity = activity as? MainActivity
                        if (mainActivity?.isInternetAvailable() == false) {
                            MainActivity.showSnackbarMessage(getString(R.string.txt_no_internet))
                        }
                    }
                    // Re-enabled on both success and failure so the row never stays locked, while
                    // the view is there.
                    view?.findViewById<ConstraintLayout>(R.id.layoutClearHistory)?.isEnabled = true
                }
            }.setNegativeButton(getString(R.string.btn_cancel)) { _,_ ->
            }.show()
        // Buttons exist only after show(), so the colors are applied to the shown dialog.
        alert.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(ResourcesCompat.getColor(resources,
            R.color.material_red, null))
        alert.getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(ResourcesCompat.getColor(resources,
            android.R.color.black, null))
        // The message view may not be found; the safe call then skips the font change.
        val textView = alert.findViewById<TextView>(android.R.id.message)
        textView?.typeface = Typeface.create(ResourcesCompat.getFont(
            requireContext(), R.font.product_sans_regular), Typeface.NORMAL)
    }

    /**
     * 0 selects English ("EN"); any other value selects Arabic ("AR").
     */
    private fun restartAndChangeLanguage(choosenLanguage: Int) {
        // Without an attached context nothing happens, no restart included.
        this.context?.let {
            val localString: String
            // Throws if the host activity is not a BaseActivity.
            val baseActivity = requireActivity() as BaseActivity
            // Only the TIRAMISU path keeps the choice here; otherwise the restarted splash screen
            // switches the stored language itself.
            if (choosenLanguage == 0) {
                if (baseActivity.checkAndroidVersionIsTIRAMISU()) Storage.saveLanguage(Language.English)
                // Topic subscriptions are refreshed on every Android version, unlike the stored
                // language.
                NotificationTopicsManager.subscribeToLanguage()
                localString = "EN"
            }
            else {
                if (baseActivity.checkAndroidVersionIsTIRAMISU()) Storage.saveLanguage(Language.Arabic)
                NotificationTopicsManager.subscribeToLanguage()
                localString = "AR"
            }
            // Application locales are set only when the version check passes; other versions rely
            // on the splash screen's switch after restart.
            if (baseActivity.checkAndroidVersionIsTIRAMISU()) {
                AppCompatDelegate.setApplicationLocales(
                    LocaleListCompat.forLanguageTags(localString)
                )
            }

            // Relaunch the app task and kill the process so the new language is applied everywhere
            val packageManager: PackageManager? = it.packageManager
            // The package's launch intent supplies the component that the new task starts with.
            val intent: Intent? =
                packageManager?.getLaunchIntentForPackage(it.packageName)
            val componentName = intent?.component
            // Builds an intent that clears the existing task and starts that component as its
            // root.
            val mainIntent = Intent.makeRestartActivityTask(componentName)
            // Marks the relaunch so the restarted screen knows it follows a language change.
            mainIntent.putExtra("kuwaitfinderandroid.change.language", true)
            it.startActivity(mainIntent)
            // Ends the process right after the start request, so nothing from the old process
            // state carries over into the new language.
            Runtime.getRuntime().exit(0)
        }
    }

    /**
     * Public so the host can reset this screen, for example when the settings tab is shown again.
     */
    fun refreshView() {
        // Scrolls the settings list back to its top.
        requireView().findViewById<NestedScrollView>(R.id.ScrollContainerSettings).scrollY = 0
    }
}
