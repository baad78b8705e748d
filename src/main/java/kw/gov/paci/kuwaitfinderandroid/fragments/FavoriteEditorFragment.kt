/*
 * Lets the user add a map item as a favorite, save it as Home or Work, or rename an existing
 * favorite, depending on the title passed in the arguments. Arguments fill the fields in
 * onViewCreated. Save requests from the keyboard or the button go through handleSaveClick.
 * Favorites and renames call a task directly. Home and Work first reload the saved places, and the
 * observer then either asks before replacing an existing one or saves straight away. The disabled
 * save button marks a pending request, and each task callback or dialog cancel enables it again.
 */
package kw.gov.paci.kuwaitfinderandroid.fragments

import android.content.DialogInterface
import android.graphics.Typeface
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.widget.ProgressBar
import android.widget.TextView

import androidx.appcompat.app.AlertDialog
import androidx.core.content.res.ResourcesCompat
import androidx.fragment.app.Fragment
import androidx.fragment.app.activityViewModels

import kotlinx.android.synthetic.main.fragment_favorite_editor_layout.*

import kw.gov.paci.kuwaitfinderandroid.KuwaitFinderApplication
import kw.gov.paci.kuwaitfinderandroid.MainActivity
import kw.gov.paci.kuwaitfinderandroid.R
import kw.gov.paci.kuwaitfinderandroid.communication.tasks.favorites.AddFavoritesTask
import kw.gov.paci.kuwaitfinderandroid.communication.tasks.favorites.UpdateFavoritesTask
import kw.gov.paci.kuwaitfinderandroid.communication.tasks.user.SavePlaceTask
import kw.gov.paci.kuwaitfinderandroid.data.enums.FeatureType
import kw.gov.paci.kuwaitfinderandroid.data.viewModels.SearchViewModel

/**
 * The screen runs in one of two modes, chosen by comparing fragmentTitle with the add-place
 * toolbar string. That comparison appears in initChipGroup and handleSaveClick, so the title
 * argument must match the resource exactly for the add flow to appear.
 */
class FavoriteEditorFragment : Fragment() {

    /**
     * These lateinit fields are assigned only in onViewCreated from the arguments bundle, so the
     * fragment needs its arguments before its view is created.
     */
    private lateinit var fragmentTitle: String
    private lateinit var itemID: String
    private var itemX = 0.0
    private var itemY = 0.0
    /**
     * Holds the user's own favorite name, so switching chips to Home or Work and back to Fav can
     * restore it.
     */
    private lateinit var label: String

    /**
     * Scoped to the activity, so the saved-places LiveData is shared with other screens that use
     * the same SearchViewModel.
     */
    private val searchViewModel by activityViewModels<SearchViewModel>()

    // region LifeCycle
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        return inflater.inflate(R.layout.fragment_favorite_editor_layout, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // A missing string argument becomes an empty string, and a missing coordinate reads as
        // 0.0.
        arguments?.let {
            fragmentTitle = it.getString("kuwaitfinderandroid.title") ?: ""
            itemID = it.getString("kuwaitfinderandroid.id") ?: ""
            itemX = it.getDouble("kuwaitfinderandroid.x")
            itemY = it.getDouble("kuwaitfinderandroid.y")
            label = it.getString("kuwaitfinderandroid.favoritetitle") ?: ""
            etFavoriteTitle.setText(label)
        }

        (activity as? MainActivity)?.supportActionBar?.show()
        (activity as? MainActivity)?.findViewById<TextView>(R.id.toolbarTitle)?.text = fragmentTitle
        (activity as? MainActivity)?.supportActionBar?.setDisplayHomeAsUpEnabled(true)
        (activity as? MainActivity)?.supportActionBar?.setDisplayShowHomeEnabled(true)

        // The observer is registered before the save button is wired, so a reload started by a
        // save always has a listener.
        initSavedPlacesObserver()
        initChipGroup()
        initBtnSave()
    }
    // endregion

    // region Initialization
    private fun initChipGroup() {
        // The chips and their label appear only in add mode; in edit mode only the title can
        // change.
        chipGroup.visibility =
            if (fragmentTitle == getString(R.string.toolbar_add_place)) View.VISIBLE
            else View.GONE

        tvLabel.visibility =
            if (fragmentTitle == getString(R.string.toolbar_add_place)) View.VISIBLE
            else View.GONE

        // Choosing Fav unlocks the field and restores label; Home or Work locks it and fills it
        // with the fixed place name.
        chipGroup.setOnCheckedChangeListener { _, checkedId ->
            if (checkedId == chipFav.id) {
                tilFavoriteTitle.isEnabled = true
                tilFavoriteTitle.editText?.setText(label)
            } else {
                tilFavoriteTitle.isEnabled = false
                // Any chip other than Fav and Home is treated as Work.
                if (checkedId == chipHome.id) tilFavoriteTitle.editText?.setText(getString(R.string.txt_home))
                else tilFavoriteTitle.editText?.setText(getString(R.string.txt_work))
            }
        }
    }

    private fun initBtnSave() {
        etFavoriteTitle.setOnEditorActionListener { _, id, _ ->
            if (id == EditorInfo.IME_ACTION_UNSPECIFIED || id == EditorInfo.IME_ACTION_DONE) {
                KuwaitFinderApplication.getInstance().hideKeyboard(etFavoriteTitle)
                handleSaveClick()
                return@setOnEditorActionListener true
            }
            return@setOnEditorActionListener false
        }

        etFavoriteTitle.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable) {}
            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(text: CharSequence, start: Int, before: Int, count: Int) {
                // Every text change re-enables the button when the trimmed text is non-empty. This
                // includes setText calls from the chip listener, so an idle save button is enabled
                // whenever text is present.
                btnSavePlace.isEnabled = text.trim().isNotEmpty()
                // Updates label only while the field is editable, so the Home or Work text written
                // by the chips never overwrites the user's favorite name.
                if (tilFavoriteTitle.isEnabled) label = text.trim().toString()
            }
        })

        btnSavePlace.setOnClickListener {
            handleSaveClick()
        }
    }
    // endregion

    // region Inits
    private fun initSavedPlacesObserver() {
        // The save button is disabled only while a save from handleSaveClick is pending, so list
        // updates at other times, including a refresh after a save, are ignored.
        searchViewModel.savedPlacesObserver.observe(viewLifecycleOwner, {
            // Only react while a save started by handleSaveClick is pending
            if (btnSavePlace?.isEnabled == true) return@observe

            // A null or empty list, or one with no entry of the chosen type, saves directly; an
            // existing Home or Work entry asks for confirmation first. With no chip checked,
            // neither branch runs.
            if (chipGroup.checkedChipId == chipHome.id) {
                if (it != null && it.isNotEmpty() && it.any { it.featureType == FeatureType.HOME.value }) showDialog(FeatureType.HOME)
                else savePlace(FeatureType.HOME)
            } else if (chipGroup.checkedChipId == chipWork.id) {
                if (it != null && it.isNotEmpty() && it.any { it.featureType == FeatureType.WORK.value }) showDialog(FeatureType.WORK)
                else savePlace(FeatureType.WORK)
            }
        })
    }
    // endregion

    // region GUI Logic
    private fun handleSaveClick() {
        //Check that button is enable
        if (btnSavePlace == null || btnSavePlace?.isEnabled == false) return

        //Internet Availability check
        if ((activity as? MainActivity)?.isInternetAvailable() != true) {
            // Returns before the button is disabled, so the user can retry once a connection is
            // back.
            MainActivity.showSnackbarMessage(getString(R.string.txt_no_internet))
            return
        }

        //Disable button and show spinner
        btnSavePlace?.isEnabled = false
        (activity as? MainActivity)?.findViewById<ProgressBar?>(R.id.spinnerToolbar)?.visibility = View.VISIBLE

        //Add a favorite, reload saved places to save home/work, or update
        if (fragmentTitle == getString(R.string.toolbar_add_place)) {
            // Home and Work are not saved here; the reload's result reaches the observer, which
            // decides whether to confirm or save.
            if (chipGroup.checkedChipId == chipFav.id) addFavorite()
            else searchViewModel.getSavedPlaces()
        } else updateFavorite()
    }
    // endregion

    // region Dialog
    private fun showDialog(type: FeatureType) {
        //Set dialog view
        val dialog = AlertDialog.Builder(requireContext())
            .setMessage(getString(R.string.dialog_update_place, if (type == FeatureType.HOME) getString(R.string.txt_home) else getString(R.string.txt_work)))
            .setPositiveButton(getString(android.R.string.ok)) { _, _ -> savePlace(type) }
            .setNegativeButton(getString(android.R.string.cancel)) { _, _ ->
                btnSavePlace?.isEnabled = true
                (activity as? MainActivity)?.findViewById<ProgressBar?>(R.id.spinnerToolbar)?.visibility = View.GONE
            }
            .setOnCancelListener { _ ->
                btnSavePlace?.isEnabled = true
                (activity as? MainActivity)?.findViewById<ProgressBar?>(R.id.spinnerToolbar)?.visibility = View.GONE
            }
            .show()

        //Set dialog colors
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(ResourcesCompat.getColor(resources, R.color.material_red, null))
        // The dialog's buttons exist only after show(), so the colors are set after it returns.
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).setTextColor(ResourcesCompat.getColor(resources, android.R.color.black, null))

        // The font is applied to the message view if the dialog's layout has one.
        dialog.findViewById<TextView?>(android.R.id.message)?.typeface = Typeface.create(ResourcesCompat.getFont(requireContext(), R.font.product_sans_regular), Typeface.NORMAL)
    }
    // endregion

    // region Business Logic
    private fun addFavorite() {
        // The title is trimmed before sending, which matches the check that enables the button.
        val favoriteTitle = etFavoriteTitle.text.toString().trim()
        AddFavoritesTask(itemID, favoriteTitle, itemX, itemY).execute { result ->
            btnSavePlace?.isEnabled = true
            (activity as? MainActivity)?.findViewById<ProgressBar?>(R.id.spinnerToolbar)?.visibility = View.GONE

            // On success the screen closes. Otherwise the server's error message is shown, or
            // "Server Error" if it has none. If there is no result or error, a generic add failure
            // message is shown. The activity and context checks skip snackbars once the fragment
            // has been detached.
            if (result?.isSuccessful == true) activity?.onBackPressed()
            else if (result?.error != null) {
                if (activity != null && context != null) MainActivity.showSnackbarMessage(result.error?.errorMessage ?: "Server Error")
            } else if (activity != null && context != null) MainActivity.showSnackbarMessage(getString(R.string.error_failed_add_favorite))
        }
    }

    private fun updateFavorite() {
        val favoriteTitle = etFavoriteTitle.text.toString().trim()
        // Only the item id and the new title are sent, since an update does not change the
        // coordinates.
        UpdateFavoritesTask(itemID, favoriteTitle).execute { result ->
            btnSavePlace?.isEnabled = true
            (activity as? MainActivity)?.findViewById<ProgressBar?>(R.id.spinnerToolbar)?.visibility = View.GONE

            if (result?.isSuccessful == true) activity?.onBackPressed()
            else if (result?.error != null) {
                if (activity != null && context != null) MainActivity.showSnackbarMessage(result.error?.errorMessage ?: "Server Error")
            } else if (activity != null && context != null) MainActivity.showSnackbarMessage(getString(R.string.error_failed_edit_favorite))
        }
    }

    private fun savePlace(placeType: FeatureType) {
        // Sends the chosen type instead of a typed title, so Home and Work entries always use the
        // fixed type rather than the field text.
        SavePlaceTask(itemID, placeType, itemX, itemY).execute { result ->
            btnSavePlace?.isEnabled = true
            (activity as? MainActivity)?.findViewById<ProgressBar?>(R.id.spinnerToolbar)?.visibility = View.GONE

            // A null result with no connection gets the no-internet message; a null result while
            // online falls through to the "Server Error" text, and one after leaving shows nothing.
            if (result == null && (activity as? MainActivity)?.isInternetAvailable() == false) MainActivity.showSnackbarMessage(getString(R.string.txt_no_internet))
            else if (result?.isSuccessful == true) {
                activity?.onBackPressed()
                // The button was enabled above before this reload, so if this fragment's observer
                // still receives the new list, it returns early instead of saving again.
                searchViewModel.getSavedPlaces()
            } else if (activity != null && context != null) MainActivity.showSnackbarMessage(result?.error?.errorMessage ?: "Server Error")
        }
    }
    // endregion
}
