package kw.gov.paci.kuwaitfinderandroid

import android.content.pm.ShortcutManager
import android.os.Build
import androidx.fragment.app.FragmentManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.snackbar.Snackbar
import kw.gov.paci.kuwaitfinderandroid.fragments.AutoCompleteFragment
import kw.gov.paci.kuwaitfinderandroid.fragments.CategoriesFragment
import kw.gov.paci.kuwaitfinderandroid.fragments.FavoritesFragment
import kw.gov.paci.kuwaitfinderandroid.fragments.FuneralsFragment
import kw.gov.paci.kuwaitfinderandroid.fragments.HistoryFragment
import kw.gov.paci.kuwaitfinderandroid.fragments.MapFragment
import kw.gov.paci.kuwaitfinderandroid.fragments.MenuFragment
import kw.gov.paci.kuwaitfinderandroid.fragments.NavigationMapSettingsFragment
import kw.gov.paci.kuwaitfinderandroid.fragments.NotificationsFragment
import kw.gov.paci.kuwaitfinderandroid.fragments.PushNotificationsFragment
import kw.gov.paci.kuwaitfinderandroid.fragments.QuickSearchFragment
import kw.gov.paci.kuwaitfinderandroid.fragments.RoutePreferenceFragment
import kw.gov.paci.kuwaitfinderandroid.fragments.SafetyCameraOptionsFragment
import kw.gov.paci.kuwaitfinderandroid.fragments.SettingsFragment
import kw.gov.paci.kuwaitfinderandroid.fragments.SpeedOptionsFragment

class MainActivity : BaseActivity() {
    companion object {
        lateinit var snackbar: Snackbar

        /**Show snackbar message
         *
         * @param message the message to be displayed in snackbar
         */
        fun showSnackbarMessage(message: String){
            // The snackbar is a lateinit shared through the companion. Before it is assigned,
            // messages are silently dropped instead of throwing.
            if (::snackbar.isInitialized){
                snackbar.setText(message)
                // A null action text hides the action button, clearing any action left on the
                // shared snackbar by an earlier caller.
                snackbar.setAction(null) { }
                snackbar.show()
            }
        }
    }

    // Fragment tracking
    private var activeFragmentTag: String? = null
    private val transaction: FragmentManager = supportFragmentManager
    /**
     * Shows the fragment for fragmentTag, creating and adding it on first use, then hides the
     * previously active one. Fragments are kept in the container rather than replaced, so each
     * keeps its state between visits. Tags are the fragment class simple names. A tag matching no
     * branch adds nothing, but the previous fragment is still hidden and the tag still becomes
     * active.
     */
    fun openFragment(fragmentTag: String){
        // Requires snackbar to have been initialized before any fragment is opened, because this
        // call has no isInitialized check.
        snackbar.dismiss()
        // Check if this fragment already exists
        if (transaction.findFragmentByTag(fragmentTag) != null){
            // The custom animations are set before show so that they apply to it. Only the
            // autocomplete fragment animates.
            if (fragmentTag == AutoCompleteFragment::class.java.simpleName){
                transaction.beginTransaction()
                    .setCustomAnimations(R.anim.slide_up, R.anim.slide_down)
                    .show(transaction.findFragmentByTag(fragmentTag)!!)
                    .commitNowAllowingStateLoss()
                // The nullable lookup leaves the scroll a no-op if the list is not in the view
                // hierarchy.
                val resultsList = findViewById<RecyclerView?>(R.id.RVautoCompleteList)
                resultsList?.scrollToPosition(0) //Scroll list to top

            } else {
                // activeFragmentTag still names the previous fragment here because it is updated
                // further down, so the argument tells whether the user came from the map. The
                // commit is synchronous, so the fragment is shown before its list refreshes.
                if (fragmentTag == FavoritesFragment::class.java.simpleName){
                    transaction.beginTransaction()
                        .show(transaction.findFragmentByTag(fragmentTag)!!)
                        .commitNowAllowingStateLoss()
                    (transaction.findFragmentByTag(fragmentTag) as? FavoritesFragment)?.refreshFavoritesList(activeFragmentTag == MapFragment::class.java.simpleName)
                } else if (fragmentTag == HistoryFragment::class.java.simpleName){
                    transaction.beginTransaction()
                        .show(transaction.findFragmentByTag(fragmentTag)!!)
                        .commitNowAllowingStateLoss()
                    (transaction.findFragmentByTag(fragmentTag) as? HistoryFragment)?.refreshHistory()
                } else if (fragmentTag == NotificationsFragment::class.java.simpleName){
                    transaction.beginTransaction()
                        .show(transaction.findFragmentByTag(fragmentTag)!!)
                        .commitNowAllowingStateLoss()
                    (transaction.findFragmentByTag(fragmentTag) as? NotificationsFragment)?.refreshNotifications()
                } else if (fragmentTag == FuneralsFragment::class.java.simpleName){
                    transaction.beginTransaction()
                        .show(transaction.findFragmentByTag(fragmentTag)!!)
                        .commitNowAllowingStateLoss()
                    (transaction.findFragmentByTag(fragmentTag) as? FuneralsFragment)?.refreshView()
                }
                else {
                    transaction.beginTransaction()
                        .show(transaction.findFragmentByTag(fragmentTag)!!)
                        .commitNowAllowingStateLoss()
                }
            }
        } else {
            // First time this fragment needs to be loaded (i.e create and add it)
            if (fragmentTag == MapFragment::class.java.simpleName){
                // Every commit is synchronous, so later findFragmentByTag calls in this method
                // already see the added fragment. The state-loss variant still commits after the
                // activity has saved its state, at the cost of the change possibly not being
                // restored.
                transaction.beginTransaction()
                    .add(R.id.container, MapFragment(), fragmentTag)
                    .commitNowAllowingStateLoss()
            } else if (fragmentTag == AutoCompleteFragment::class.java.simpleName){
                transaction.beginTransaction()
                    .setCustomAnimations(R.anim.slide_up, R.anim.slide_down)
                    .add(R.id.container, AutoCompleteFragment(), fragmentTag)
                    .commitNowAllowingStateLoss()
            } else if (fragmentTag == CategoriesFragment::class.java.simpleName){
                transaction.beginTransaction()
                    .add(R.id.container, CategoriesFragment(), fragmentTag)
                    .commitNowAllowingStateLoss()
            } else if (fragmentTag == HistoryFragment::class.java.simpleName){
                transaction.beginTransaction()
                    .add(R.id.container, HistoryFragment(), fragmentTag)
                    .commitNowAllowingStateLoss()
            } else if (fragmentTag == QuickSearchFragment::class.java.simpleName){
                transaction.beginTransaction()
                    .add(R.id.container, QuickSearchFragment(), fragmentTag)
                    .commitNowAllowingStateLoss()
            } else if (fragmentTag == FavoritesFragment::class.java.simpleName){
                transaction.beginTransaction()
                    .add(R.id.container, FavoritesFragment(), fragmentTag)
                    .commitNowAllowingStateLoss()
            } else if (fragmentTag == FuneralsFragment::class.java.simpleName){
                transaction.beginTransaction()
                    .add(R.id.container, FuneralsFragment(), fragmentTag)
                    .commitNowAllowingStateLoss()
            } else if (fragmentTag == MenuFragment::class.java.simpleName){
                transaction.beginTransaction()
                    .add(R.id.container, MenuFragment(), fragmentTag)
                    .commitNowAllowingStateLoss()
            } else if (fragmentTag == SettingsFragment::class.java.simpleName){
                transaction.beginTransaction()
                    .add(R.id.container, SettingsFragment(), fragmentTag)
                    .commitNowAllowingStateLoss()
            } else if (fragmentTag == PushNotificationsFragment::class.java.simpleName){
                transaction.beginTransaction()
                    .add(R.id.container, PushNotificationsFragment(), fragmentTag)
                    .commitNowAllowingStateLoss()
            } else if (fragmentTag == NavigationMapSettingsFragment::class.java.simpleName){
                transaction.beginTransaction()
                    .add(R.id.container, NavigationMapSettingsFragment(), fragmentTag)
                    .commitNowAllowingStateLoss()
            }
            else if (fragmentTag == RoutePreferenceFragment::class.java.simpleName){
                transaction.beginTransaction()
                    .add(R.id.container, RoutePreferenceFragment(), fragmentTag)
                    .commitNowAllowingStateLoss()
            }
            else if (fragmentTag == SpeedOptionsFragment::class.java.simpleName){
                transaction.beginTransaction()
                    .add(R.id.container, SpeedOptionsFragment(), fragmentTag)
                    .commitNowAllowingStateLoss()
            }
            else if (fragmentTag == SafetyCameraOptionsFragment::class.java.simpleName){
                transaction.beginTransaction()
                    .add(R.id.container, SafetyCameraOptionsFragment(), fragmentTag)
                    .commitNowAllowingStateLoss()
            }
            else if (fragmentTag == NotificationsFragment::class.java.simpleName){
                transaction.beginTransaction()
                    .add(R.id.container, NotificationsFragment(), fragmentTag)
                    .commitNowAllowingStateLoss()
            }
        }

        //Hide the previous fragment
        if (transaction.findFragmentByTag(activeFragmentTag) != null){
            //Hide previous fragment only if this is not the same as the active fragment
            if(activeFragmentTag != fragmentTag) {
                // Hiding happens only after the new fragment is shown or added. Without the tag
                // check, reopening the active fragment would hide it. On the first call
                // activeFragmentTag is null, nothing matches, and nothing is hidden.
                transaction.beginTransaction()
                    .hide(transaction.findFragmentByTag(activeFragmentTag)!!)
                    .commitNowAllowingStateLoss()
            }
        }

        // Set current fragment as the active fragment
        activeFragmentTag = fragmentTag

        //Report usage of the matching launcher shortcut
        if (Build.VERSION.SDK_INT >= 25) {
            // Shortcut usage reporting needs API 25, where ShortcutManager was introduced. These
            // IDs must match the launcher shortcut definitions for usage to be credited.
            if (fragmentTag == AutoCompleteFragment::class.java.simpleName){ // Search (Autocomplete) shortcut
                val shortcutManager = getSystemService(ShortcutManager::class.java)
                shortcutManager?.reportShortcutUsed("search_kf")

            } else if (fragmentTag == QuickSearchFragment::class.java.simpleName){ // Quick search shortcut
                val shortcutManager = getSystemService(ShortcutManager::class.java)
                shortcutManager?.reportShortcutUsed("quick_search")

            } else if (fragmentTag == FuneralsFragment::class.java.simpleName){ // Funerals shortcut
                val shortcutManager = getSystemService(ShortcutManager::class.java)
                shortcutManager?.reportShortcutUsed("funerals")

            } else if (fragmentTag == FavoritesFragment::class.java.simpleName){ // Favorites shortcut
                val shortcutManager = getSystemService(ShortcutManager::class.java)
                shortcutManager?.reportShortcutUsed("favorites")
            }
        }

        //Adjust views for selected fragment
        handleFragmentAppearance(fragmentTag) //Adjust the layout for the currently active fragment
    }
}
