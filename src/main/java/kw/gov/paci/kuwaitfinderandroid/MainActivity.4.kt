package kw.gov.paci.kuwaitfinderandroid

import android.os.Bundle
import android.widget.TextView
import androidx.fragment.app.FragmentManager
import com.google.android.material.snackbar.Snackbar
import kw.gov.paci.kuwaitfinderandroid.data.taskResult.searchTaskResults.AdvanceSearchItem
import kw.gov.paci.kuwaitfinderandroid.data.taskResult.searchTaskResults.BaseSearchItem
import kw.gov.paci.kuwaitfinderandroid.data.taskResult.searchTaskResults.FavoritesSearchItem
import kw.gov.paci.kuwaitfinderandroid.data.taskResult.searchTaskResults.GeoEventItem
import kw.gov.paci.kuwaitfinderandroid.data.taskResult.searchTaskResults.IdentifySearchItem
import kw.gov.paci.kuwaitfinderandroid.data.taskResult.searchTaskResults.SearchItem
import kw.gov.paci.kuwaitfinderandroid.fragments.CategoriesFragment
import kw.gov.paci.kuwaitfinderandroid.fragments.FavoriteEditorFragment
import kw.gov.paci.kuwaitfinderandroid.fragments.FavoritesFragment
import kw.gov.paci.kuwaitfinderandroid.fragments.FuneralsFragment
import kw.gov.paci.kuwaitfinderandroid.fragments.HistoryFragment
import kw.gov.paci.kuwaitfinderandroid.fragments.MapFragment
import kw.gov.paci.kuwaitfinderandroid.fragments.MenuFragment
import kw.gov.paci.kuwaitfinderandroid.fragments.NavFragment
import kw.gov.paci.kuwaitfinderandroid.fragments.NavigationMapSettingsFragment
import kw.gov.paci.kuwaitfinderandroid.fragments.NotificationsFragment
import kw.gov.paci.kuwaitfinderandroid.fragments.PushNotificationsFragment
import kw.gov.paci.kuwaitfinderandroid.fragments.QuickSearchFragment
import kw.gov.paci.kuwaitfinderandroid.fragments.RoutePreferenceFragment
import kw.gov.paci.kuwaitfinderandroid.fragments.SafetyCameraOptionsFragment
import kw.gov.paci.kuwaitfinderandroid.fragments.SettingsFragment
import kw.gov.paci.kuwaitfinderandroid.fragments.SpeedOptionsFragment
import kw.gov.paci.kuwaitfinderandroid.fragments.WhatIsHereFragment
import kw.gov.paci.kuwaitfinderandroid.helpers.Storage

class MainActivity: BaseActivity() {
    /**
     * Fragments are stored and looked up by their class simpleName, so each class has a single
     * tag.
     */
    private val transaction: FragmentManager = supportFragmentManager
    /**
     * Holds the tag of the fragment on top; it is null until the first fragment is opened, and
     * lookups with it then find nothing.
     */
    private var activeFragmentTag: String? = null

    // Adjusts the toolbar, search bar and navigation bar for the fragment being shown.
    private fun handleFragmentAppearance(fragmentTag: String) {
        // The results bottom sheet belongs to the map, so every other screen hides it before its
        // own layout is applied.
        if (fragmentTag != MapFragment::class.java.simpleName) hideResultsListBottomSheet()
        when (fragmentTag) {
            MapFragment::class.java.simpleName -> {
                searchViewModel.getSavedPlaces()
                showSearchBar()
                supportActionBar?.hide()
                // The navigation bar returns on the map only when no item is selected and no
                // results sheet is due, so it doesn't cover either one.
                if (!selectionViewModel.hasSelectedIndex() && !shouldShowSearchResultsSheet()) showNavigationBar()
            }
            CategoriesFragment::class.java.simpleName -> {
                hideSearchBar()
                supportActionBar?.show()
                findViewById<TextView>(R.id.toolbarTitle).text = getString(R.string.toolbar_categories)
                supportActionBar?.setDisplayHomeAsUpEnabled(true)
                supportActionBar?.setDisplayShowHomeEnabled(true)
            }
            HistoryFragment::class.java.simpleName -> {
                hideSearchBar()
                supportActionBar?.show()
                findViewById<TextView>(R.id.toolbarTitle).text = getString(R.string.toolbar_history)
                supportActionBar?.setDisplayHomeAsUpEnabled(true)
                supportActionBar?.setDisplayShowHomeEnabled(true)
            }
            QuickSearchFragment::class.java.simpleName -> {
                hideSearchBar()
                supportActionBar?.show()
                showNavigationBar()
                // The quick search fragment may not be registered under its tag yet; in that case
                // a fixed governorates title is used instead of its own toolbar setup.
                val quickSearchFragment: QuickSearchFragment? = transaction.findFragmentByTag(fragmentTag) as? QuickSearchFragment
                if (quickSearchFragment == null) findViewById<TextView>(R.id.toolbarTitle).text = getString(R.string.toolbar_governorates)
                else quickSearchFragment.customizeActionBar()
            }
            FavoritesFragment::class.java.simpleName  -> {
                hideSearchBar()
                hideNavigationBar()
                supportActionBar?.show()
                findViewById<TextView>(R.id.toolbarTitle).text = getString(R.string.toolbar_favorites)
                supportActionBar?.setDisplayHomeAsUpEnabled(true)
                supportActionBar?.setDisplayShowHomeEnabled(true)
            }
            FuneralsFragment::class.java.simpleName -> {
                hideSearchBar()
                supportActionBar?.hide()
                showNavigationBar()
            }
            MenuFragment::class.java.simpleName -> {
                hideSearchBar()
                supportActionBar?.hide()
                showNavigationBar()
            }
            SettingsFragment::class.java.simpleName -> {
                hideSearchBar()
                supportActionBar?.show()
                findViewById<TextView>(R.id.toolbarTitle).text = getString(R.string.menu_settings)
                supportActionBar?.setDisplayHomeAsUpEnabled(true)
                supportActionBar?.setDisplayShowHomeEnabled(true)
                hideNavigationBar()
                (transaction.findFragmentByTag(activeFragmentTag) as? SettingsFragment)?.refreshView()
            }
            PushNotificationsFragment::class.java.simpleName -> {
                hideSearchBar()
                supportActionBar?.show()
                findViewById<TextView>(R.id.toolbarTitle).text = getString(R.string.title_push_notifications)
                supportActionBar?.setDisplayHomeAsUpEnabled(true)
                supportActionBar?.setDisplayShowHomeEnabled(true)
                hideNavigationBar()
            }
            NavigationMapSettingsFragment::class.java.simpleName -> {
                hideSearchBar()
                supportActionBar?.show()
                findViewById<TextView>(R.id.toolbarTitle).text = getString(R.string.title_navigation_map_preferences)
                supportActionBar?.setDisplayHomeAsUpEnabled(true)
                supportActionBar?.setDisplayShowHomeEnabled(true)
                hideNavigationBar()
            }
            RoutePreferenceFragment::class.java.simpleName -> {
                hideSearchBar()
                supportActionBar?.show()
                findViewById<TextView>(R.id.toolbarTitle).text = getString(R.string.title_route_preferences)
                supportActionBar?.setDisplayHomeAsUpEnabled(true)
                supportActionBar?.setDisplayShowHomeEnabled(true)
                hideNavigationBar()
            }
            SpeedOptionsFragment::class.java.simpleName -> {
                hideSearchBar()
                supportActionBar?.show()
                findViewById<TextView>(R.id.toolbarTitle).text = getString(R.string.title_speed_options)
                supportActionBar?.setDisplayHomeAsUpEnabled(true)
                supportActionBar?.setDisplayShowHomeEnabled(true)
                hideNavigationBar()
            }
            SafetyCameraOptionsFragment::class.java.simpleName -> {
                hideSearchBar()
                supportActionBar?.show()
                findViewById<TextView>(R.id.toolbarTitle).text = getString(R.string.title_safety_camera_preferences)
                supportActionBar?.setDisplayHomeAsUpEnabled(true)
                supportActionBar?.setDisplayShowHomeEnabled(true)
                hideNavigationBar()
            }
            NotificationsFragment::class.java.simpleName -> {
                hideSearchBar()
                supportActionBar?.show()
                findViewById<TextView>(R.id.toolbarTitle).text = getString(R.string.menu_notifications)
                supportActionBar?.setDisplayHomeAsUpEnabled(true)
                supportActionBar?.setDisplayShowHomeEnabled(true)
                hideNavigationBar()
            }
            // Navigation mode uses the full screen: toolbar, up button, search bar, navigation bar
            // and callout are all hidden.
            NavFragment::class.java.simpleName -> {
                hideSearchBar()
                supportActionBar?.hide()
                supportActionBar?.setDisplayHomeAsUpEnabled(false)
                supportActionBar?.setDisplayShowHomeEnabled(false)
                hideNavigationBar()
                hideCallout()
            }
            else -> {
                // Tags with no case of their own, such as the favorite editor and what-is-here
                // screens, get the search bar and no toolbar.
                showSearchBar()
                supportActionBar?.hide()
            }
        }
    }

    fun openFavoriteEditor(selectedItem: BaseSearchItem, title: String) {
        // This reads the lateinit snackbar directly, so it must be assigned before a favorite
        // editor is opened.
        snackbar.dismiss()
        val newFragment = FavoriteEditorFragment()
        val bundle = Bundle()
        bundle.putString("kuwaitfinderandroid.title", title)
        // A missing id is passed as an empty string, not null.
        bundle.putString("kuwaitfinderandroid.id", selectedItem.getID().orEmpty())
        bundle.putDouble("kuwaitfinderandroid.x", selectedItem.getX())
        bundle.putDouble("kuwaitfinderandroid.y", selectedItem.getY())

        // The title in the current app language is saved as the favorite's default name.
        if (Storage.isArabic()) bundle.putString("kuwaitfinderandroid.favoritetitle", selectedItem.getTitleArabic())
        else bundle.putString("kuwaitfinderandroid.favoritetitle", selectedItem.getTitleEnglish())
        newFragment.arguments = bundle

        if (transaction.findFragmentByTag(activeFragmentTag) != null) {
            // Commits run synchronously and are allowed after state is saved, so the hide takes
            // effect before the new fragment is added, even when the activity is stopping.
            transaction.beginTransaction().hide(transaction.findFragmentByTag(activeFragmentTag)!!).commitNowAllowingStateLoss()
        }

        // The tag is updated before the add so that later lookups by activeFragmentTag find the
        // editor. The previous fragment stays in the manager, only hidden.
        activeFragmentTag = FavoriteEditorFragment::class.java.simpleName
        transaction.beginTransaction().add(R.id.container, newFragment, activeFragmentTag).commitNowAllowingStateLoss()
    }

    private fun openWhatIsHere(selectedItem: BaseSearchItem) {
        snackbar.dismiss()
        val newFragment = WhatIsHereFragment()
        val bundle = Bundle()

        // Each supported search item type provides its own civil ID; a missing ID becomes an empty
        // string.
        val civilIdString = when (selectedItem) {
            is SearchItem -> selectedItem.getCivilID()?.toString()
            is AdvanceSearchItem -> selectedItem.getCivilID()?.toString()
            is GeoEventItem -> selectedItem.getCivilID()?.toString()
            is IdentifySearchItem -> selectedItem.getCivilID()?.toString()
            is FavoritesSearchItem -> selectedItem.getCivilID()?.toString()
            else ->  (selectedItem as SearchItem).getCivilID()?.toString()
        }.orEmpty()
        bundle.putString("kuwaitfinderandroid.civil.id",civilIdString)


        newFragment.arguments = bundle
        // The current fragment is hidden, not removed, so it keeps its state underneath the new
        // one.
        if (transaction.findFragmentByTag(activeFragmentTag) != null) transaction.beginTransaction().hide(transaction.findFragmentByTag(activeFragmentTag)!!).commitNowAllowingStateLoss()
        activeFragmentTag = WhatIsHereFragment::class.java.simpleName
        if (transaction.findFragmentByTag(WhatIsHereFragment::class.java.simpleName) !=null) transaction.findFragmentByTag(activeFragmentTag)?.onDestroy()
        transaction.beginTransaction().add(R.id.container, newFragment, activeFragmentTag).commitNowAllowingStateLoss()
    }

    companion object {
        /**
         * Shared by the whole app and assigned outside this class.
         */
        lateinit var snackbar: Snackbar

        fun showSnackbarMessage(message: String) {
            // Calls made before the snackbar is assigned do nothing instead of throwing from the
            // lateinit access.
            if (::snackbar.isInitialized) {
                snackbar.setText(message)
                // A null action removes any button left over from an earlier message that reused
                // this shared snackbar.
                snackbar.setAction(null){}
                snackbar.show()
            }
        }
    }
}
