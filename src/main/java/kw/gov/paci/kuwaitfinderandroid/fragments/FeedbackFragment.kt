/*
 * Shows a feedback form that collects a name, a contact, a feedback type and a description,
 * optionally tied to a place passed in through the fragment arguments, and submits it with
 * SendFeedbackTask. onViewCreated reads the arguments first, then builds the place card, starts
 * loading feedback types and wires up the text fields; each field's watcher clears that field's
 * error as soon as its text changes. The chosen type is held as an index in the activity-scoped
 * FeedbackTypeToggle, and an observer turns it into the visible type name. validateInputs marks
 * every failing field at once and sends only when no error flag is left and a connection exists.
 */
package kw.gov.paci.kuwaitfinderandroid.fragments

import android.os.Bundle
import android.text.Editable
import android.text.InputType
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.widget.ProgressBar
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.core.content.res.ResourcesCompat
import androidx.fragment.app.Fragment
import androidx.fragment.app.activityViewModels
import com.google.gson.Gson
import kotlinx.android.synthetic.main.fragment_feedback_layout.*
import kw.gov.paci.kuwaitfinderandroid.KuwaitFinderApplication
import kw.gov.paci.kuwaitfinderandroid.MainActivity
import kw.gov.paci.kuwaitfinderandroid.R
import kw.gov.paci.kuwaitfinderandroid.communication.tasks.feedback.GetTypesFeedbackTask
import kw.gov.paci.kuwaitfinderandroid.communication.tasks.feedback.SendFeedbackTask
import kw.gov.paci.kuwaitfinderandroid.data.enums.FeatureType
import kw.gov.paci.kuwaitfinderandroid.data.enums.LoginType
import kw.gov.paci.kuwaitfinderandroid.data.taskResult.feedbackTaskResults.FeedbackTypeItem
import kw.gov.paci.kuwaitfinderandroid.data.viewModels.FeedbackTypeToggle
import kw.gov.paci.kuwaitfinderandroid.helpers.AccountManager
import kw.gov.paci.kuwaitfinderandroid.helpers.Storage

/**
 * Holds the place being reported on and the loaded feedback types; every other piece of state
 * lives in the views or in the shared view model.
 */
class FeedbackFragment : Fragment() {

    //region private properties
    private val feedbackTypeViewModel: FeedbackTypeToggle by activityViewModels()

    /**
     * The selected* fields are filled once from the arguments in onViewCreated; an empty
     * selectedLocationID means the feedback is not about a place.
     */
    private var selectedLocationID: String = ""
    private var selectedTitle: String = ""
    private var selectedDetails: String = ""
    private var selectedType: String = ""
    /**
     * The coordinates are sent only with a place-linked feedback, and they stay 0.0 when the
     * arguments carry none.
     */
    private var selectedX: Double = 0.0
    private var selectedY: Double = 0.0

    /**
     * Starts empty and is replaced only after a successful types response, so the picker and the
     * index observer see an empty list until then.
     */
    private var feedbackTypesList: ArrayList<FeedbackTypeItem> = arrayListOf()
    //endregion

    //region lifecycle methods
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_feedback_layout, container, false)
    }

    /**
     * The arguments must be read before initSelectedCard and initFeedbackTypePicker run, because
     * both branch on selectedLocationID.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        (activity as? MainActivity)?.supportActionBar?.show()
        (activity as? MainActivity)?.findViewById<TextView>(R.id.toolbarTitle)?.text = getString(R.string.title_feedback)
        (activity as? MainActivity)?.supportActionBar?.setDisplayHomeAsUpEnabled(true)
        (activity as? MainActivity)?.supportActionBar?.setDisplayShowHomeEnabled(true)

        // A missing argument bundle or key leaves the default, so opening the screen without
        // arguments gives general feedback with the card hidden.
        selectedLocationID = arguments?.getString("kuwaitfinder.selected.id") ?: ""
        selectedTitle = arguments?.getString("kuwaitfinder.selected.title") ?: ""
        selectedDetails = arguments?.getString("kuwaitfinder.selected.details") ?: ""
        selectedType = arguments?.getString("kuwaitfinder.selected.type") ?: ""
        // Bundle.getDouble already returns 0.0 for a missing key; the elvis only covers a null
        // arguments bundle.
        selectedX = arguments?.getDouble("kuwaitfinder.selected.x") ?: 0.0
        selectedY = arguments?.getDouble("kuwaitfinder.selected.y") ?: 0.0

        initSelectedCard()
        initFeedbackTypePicker()
        // The button and the keyboard's Done action both go through validateInputs, so both follow
        // the same checks before anything is sent.
        btnSend.setOnClickListener { validateInputs() }
        initNameEditor()
        initContactEditor()
        initDescriptionEditor()
    }
    //endregion

    //region private helper methods
    private fun initSelectedCard() {
        // With no place selected the whole card is hidden and the icon and text below are never
        // set.
        if (selectedLocationID.isEmpty()) {
            layoutSelectionCard.visibility = View.GONE
        } else {
            layoutSelectionCard.visibility = View.VISIBLE
            tvSelectedTitle.text = selectedTitle
            tvSelectedDetails.text = selectedDetails

            // An empty details line is hidden so the title does not sit above a blank row.
            if (selectedDetails.isEmpty()) {
                tvSelectedDetails.visibility = View.GONE
            }

            val icon = ivSelectedIcon

            // The icon and tint are chosen by comparing the stored type string with each
            // FeatureType value; HOME, WORK and SAVED_PARKING share the primary colour and differ
            // only by drawable.
            when (selectedType) {
                FeatureType.GEO_EVENT.value -> {
                    icon.setImageDrawable(
                        ContextCompat.getDrawable(
                            requireContext(),
                            R.drawable.event
                        )
                    )
                    icon.setColorFilter(
                        ResourcesCompat.getColor(
                            resources,
                            R.color.light_blue,
                            null
                        )
                    )
                }
                FeatureType.FUNERAL.value -> {
                    icon.setImageDrawable(
                        ContextCompat.getDrawable(
                            requireContext(),
                            R.drawable.person_pin
                        )
                    )
                    icon.setColorFilter(
                        ResourcesCompat.getColor(
                            resources,
                            R.color.almost_black,
                            null
                        )
                    )
                }
                FeatureType.FAVORITE.value -> {
                    icon.setImageDrawable(
                        ContextCompat.getDrawable(
                            requireContext(),
                            R.drawable.heart
                        )
                    )
                    icon.setColorFilter(
                        ResourcesCompat.getColor(
                            resources,
                            R.color.red_balloon,
                            null
                        )
                    )
                }
                FeatureType.HOME.value -> {
                    icon.setImageDrawable(
                        ContextCompat.getDrawable(
                            requireContext(),
                            R.drawable.home
                        )
                    )
                    icon.setColorFilter(
                        ResourcesCompat.getColor(
                            resources,
                            R.color.colorPrimary,
                            null
                        )
                    )
                }
                FeatureType.WORK.value -> {
                    icon.setImageDrawable(
                        ContextCompat.getDrawable(
                            requireContext(),
                            R.drawable.work
                        )
                    )
                    icon.setColorFilter(
                        ResourcesCompat.getColor(
                            resources,
                            R.color.colorPrimary,
                            null
                        )
                    )
                }
                FeatureType.SAVED_PARKING.value -> {
                    icon.setImageDrawable(
                        ContextCompat.getDrawable(
                            requireContext(),
                            R.drawable.parking
                        )
                    )
                    icon.setColorFilter(
                        ResourcesCompat.getColor(
                            resources,
                            R.color.colorPrimary,
                            null
                        )
                    )
                }
                else -> {
                    // Unknown or empty types get the pinpoint drawable with no tint applied here,
                    // so it keeps the drawable's own colours.
                    icon.setImageDrawable(
                        ContextCompat.getDrawable(
                            requireContext(),
                            R.drawable.pinpoint
                        )
                    )
                }
            }
        }
    }

    private fun initNameEditor() {
        // Prefills the name only when the signed-in user has a non-empty display name; otherwise
        // the field stays as the layout left it.
        if (!AccountManager.getCurrentUser()?.displayName.isNullOrEmpty()) {
            etName.setText(AccountManager.getCurrentUser()?.displayName)
        }

        etName.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(
                s: CharSequence,
                start: Int,
                count: Int,
                after: Int
            ) {

            }

            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                // Only clears the error; the field is checked again only when validateInputs runs.
                if (tilNameContainer.isErrorEnabled) {
                    tilNameContainer.isErrorEnabled = false
                }
            }

            override fun afterTextChanged(s: Editable) {

            }
        })
    }

    private fun initContactEditor() {
        // The stored username is used as the contact only for non-anonymous logins, comparing the
        // saved login type string with the enum name.
        if (!Storage.username.isNullOrEmpty() && Storage.userLoginType != LoginType.Anonymous.name) {
            etContact.setText(Storage.username)
        }

        etContact.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(
                s: CharSequence,
                start: Int,
                count: Int,
                after: Int
            ) {

            }

            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                if (tilContactContainer.isErrorEnabled) {
                    tilContactContainer.isErrorEnabled = false
                }
            }

            override fun afterTextChanged(s: Editable) {

            }
        })
    }

    private fun initDescriptionEditor() {
        // No horizontal scrolling, up to four lines and a raw text input type let long text wrap
        // over several lines while the keyboard still shows a Done key in place of Enter.
        etDescription?.setHorizontallyScrolling(false)
        etDescription?.maxLines = 4
        etDescription?.imeOptions = EditorInfo.IME_ACTION_DONE
        etDescription?.setRawInputType(InputType.TYPE_CLASS_TEXT)

        etDescription.setOnTouchListener() { v, event ->
            // Tell the parent view we want to handle the touch events.
            v.parent.requestDisallowInterceptTouchEvent(true)

            // ACTION_MASK strips the pointer index bits, so the parent gets touch events back when
            // any gesture ends with an up.
            if ((event.action and android.view.MotionEvent.ACTION_MASK) == MotionEvent.ACTION_UP) {
                // Tell the parent view we want to release the touch events.
                v.parent.requestDisallowInterceptTouchEvent(false)
            }

            // Returning false lets the EditText handle the touch itself, so the cursor and its own
            // scrolling still work.
            false
        }

        etDescription.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(
                s: CharSequence,
                start: Int,
                count: Int,
                after: Int
            ) {

            }

            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                if (tilDescriptionContainer.isErrorEnabled) {
                    tilDescriptionContainer.isErrorEnabled = false
                }
            }

            override fun afterTextChanged(s: Editable) {

            }
        })

        etDescription.setOnEditorActionListener { _, actionId, _ ->
            when (actionId) {
                // IME_NULL covers Enter from a hardware keyboard, so it submits just as Done does.
                EditorInfo.IME_ACTION_DONE,
                EditorInfo.IME_NULL,
                -> {
                    // The keyboard is hidden before validation, so any error shown is not covered
                    // by it.
                    KuwaitFinderApplication.getInstance().hideKeyboard(etDescription)
                    validateInputs()
                }
                else -> {
                    // Other actions are left to the default handling by returning false; the two
                    // handled ones return true below to consume the event.
                    return@setOnEditorActionListener false
                }
            }

            true
        }
    }

    private fun initFeedbackTypePicker() {
        // The task is told whether a place is selected. A null result shows a message only when
        // there is no internet. An answer that arrives after the view is gone is dropped.
        GetTypesFeedbackTask(selectedLocationID.isNotEmpty()).execute { result ->
            if (view == null) return@execute
            if (result == null) {
                if ((activity as? MainActivity)?.isInternetAvailable() != true) {
                    MainActivity.showSnackbarMessage(getString(R.string.txt_no_internet))
                }
            }

            // Types are parsed only from a successful result with a body; any other answer leaves
            // the list empty and the type field unset.
            if (result != null && result.isSuccessful && result.result != null) {
                val gson = Gson()

                // Each element of the untyped list is written back to JSON and read again as a
                // FeedbackTypeItem; if the cast or any element fails, the error is logged and the
                // list becomes empty, not partly filled.
                feedbackTypesList = (try {
                    val types = arrayListOf<FeedbackTypeItem>()

                    for (item in result.result as ArrayList<*>) {
                        types.add(
                            gson.fromJson(
                                gson.toJson(item),
                                FeedbackTypeItem::class.java
                            )
                        )
                    }

                    types
                } catch (e: Exception) {
                    KuwaitFinderApplication.getInstance().logError(e)
                    null
                }) ?: arrayListOf()

                // The observer is registered only after the list exists, so an index always refers
                // to this loaded list; indexes outside its range are ignored, for example index 3
                // when only 3 types exist.
                feedbackTypeViewModel.getFeedbackTypeIndexObserver().observe(
                    viewLifecycleOwner,
                    { index ->
                        if (index == null || index < 0 || index >= feedbackTypesList.size) return@observe

                        // The name shown depends on the app language setting, and that text is
                        // also what sendFeedback sends as the type.
                        etFeedbackType.setText(
                            if (Storage.isArabic()) feedbackTypesList[index].typeNameArabic else feedbackTypesList[index].typeNameEnglish
                        )
                        // A filled field clears the error that a send before the types loaded set.
                        tilFeedbackTypeContainer.isErrorEnabled = false
                    }
                )

                // Selecting index 0 fills the field with the first type, so the type check in
                // validateInputs passes without the user opening the picker.
                if (feedbackTypesList.size > 0) {
                    feedbackTypeViewModel.updateFeedbackTypeIndex(0)
                }
            }
        }

        // The picker gets the list as it is at the moment of the click, which is empty until the
        // types have loaded.
        etFeedbackType.setOnClickListener {
            val typePicker = FeedbackTypeBottomSheetDialogFragment()
            typePicker.setFeedbackTypesList(feedbackTypesList)
            activity?.supportFragmentManager?.let { fragmentManager ->
                typePicker.show(
                    fragmentManager,
                    FollowUsBottomSheetDialogFragment::class.java.simpleName
                )
            }
        }
    }

    /**
     * Each check only turns errors on, never off, so a field keeps its error until it is edited;
     * the send decision below reads these flags, not the current text.
     */
    private fun validateInputs() {
        if (etName.text?.trim().isNullOrEmpty()) {
            tilNameContainer.isErrorEnabled = true
            tilNameContainer.error = getString(R.string.error_required_name)
        }

        if (etContact.text?.trim().isNullOrEmpty()) {
            tilContactContainer.isErrorEnabled = true
            tilContactContainer.error = getString(R.string.error_required_contact)
        } else {
            // Any Latin letter makes the contact count as an email, otherwise as a phone number;
            // for example "a1" goes to the email check and "12345678" to the phone check.
            val pattern = "[a-zA-Z]+".toRegex()
            if (pattern.containsMatchIn(etContact.text.toString().trim()) &&
                !AccountManager.isValidEmail(etContact.text.toString().trim())
            ) {
                tilContactContainer.isErrorEnabled = true
                tilContactContainer.error = getString(R.string.error_invalid_email)
            } else if (!pattern.containsMatchIn(etContact.text.toString().trim()) &&
                !AccountManager.isValidPhoneNumber(etContact.text.toString().trim())
            ) {
                tilContactContainer.isErrorEnabled = true
                tilContactContainer.error = getString(R.string.error_invalid_phone_number)
            }
        }

        if (etDescription.text?.trim().isNullOrEmpty()) {
            tilDescriptionContainer.isErrorEnabled = true
            tilDescriptionContainer.error = getString(R.string.error_required_description)
        }

        if (etFeedbackType.text?.trim().isNullOrEmpty()) {
            tilFeedbackTypeContainer.isErrorEnabled = true
            tilFeedbackTypeContainer.error = getString(R.string.error_required_feedback_type)
        }

        // All four fields are checked before this return, so every failing field shows its error
        // at once.
        if (tilNameContainer.isErrorEnabled ||
            tilContactContainer.isErrorEnabled ||
            tilDescriptionContainer.isErrorEnabled ||
            tilFeedbackTypeContainer.isErrorEnabled
        ) return

        // An unknown connection state, such as when the activity is not a MainActivity, counts as
        // offline and nothing is sent.
        if ((activity as? MainActivity)?.isInternetAvailable() == true) {
            sendFeedback()
        } else {
            MainActivity.showSnackbarMessage(getString(R.string.txt_no_internet))
        }
    }

    private fun sendFeedback() {
        // The button stays disabled and the toolbar spinner stays visible until the task answers,
        // which stops a second submit while one is running.
        btnSend.isEnabled = false

        (activity as? MainActivity)?.findViewById<ProgressBar>(R.id.spinnerToolbar)?.visibility =
            View.VISIBLE

        // The two branches build the same values from the trimmed fields and differ only in
        // whether the place ID and coordinates are added to the task.
        if (selectedLocationID.isNotEmpty()) {
            val name = etName.text.toString().trim()
            val contact = etContact.text.toString().trim()
            val type = etFeedbackType.text.toString().trim()
            val description = etDescription.text.toString().trim()

            SendFeedbackTask(name, contact, type, description, selectedLocationID, selectedX, selectedY).execute { result ->
                (activity as? MainActivity)?.findViewById<ProgressBar>(R.id.spinnerToolbar)?.visibility =
                    View.GONE
                // Safe calls are used here because the answer may arrive after the view is gone.
                btnSend?.isEnabled = true

                // A null result with a connection present falls through to the generic failure
                // message; after leaving the screen nothing is shown.
                if (result == null && (activity as? MainActivity)?.isInternetAvailable() == false) {
                    MainActivity.showSnackbarMessage(getString(R.string.txt_no_internet))
                } else if (result != null && result.isSuccessful) {

                    // On success the screen closes only while the action bar is showing.
                    if ((activity as? MainActivity)?.supportActionBar?.isShowing == true) {
                        activity?.onBackPressed()
                    }
                } else if (result?.error != null) {
                    activity?.let {
                        context?.let {
                            // A server error with no message falls back to the fixed "Server
                            // Error" text; the outer lets show it only while the fragment is still
                            // attached.
                            MainActivity.showSnackbarMessage(result.error.errorMessage ?: "Server Error")
                        }
                    }
                } else {
                    activity?.let {
                        context?.let {
                            MainActivity.showSnackbarMessage(getString(R.string.error_failed_send_feedback))
                        }
                    }
                }
            }
        } else {
            val name = etName.text.toString().trim()
            val contact = etContact.text.toString().trim()
            val type = etFeedbackType.text.toString().trim()
            val description = etDescription.text.toString().trim()

            // General feedback not tied to a place uses the shorter constructor; the result
            // handling below is the same as in the place branch.
            SendFeedbackTask(name, contact, type, description).execute { result ->
                (activity as? MainActivity)?.findViewById<ProgressBar>(R.id.spinnerToolbar)?.visibility =
                    View.GONE
                btnSend?.isEnabled = true

                if (result == null && (activity as? MainActivity)?.isInternetAvailable() == false) {
                    MainActivity.showSnackbarMessage(getString(R.string.txt_no_internet))
                } else if (result != null && result.isSuccessful) {
                    if ((activity as? MainActivity)?.supportActionBar?.isShowing == true) {
                        activity?.onBackPressed()
                    }
                } else if (result?.error != null) {
                    activity?.let {
                        context?.let {
                            MainActivity.showSnackbarMessage(result.error.errorMessage ?: "Server Error")
                        }
                    }
                } else {
                    activity?.let {
                        context?.let {
                            MainActivity.showSnackbarMessage(getString(R.string.error_failed_send_feedback))
                        }
                    }
                }
            }
        }
    }
    //endregion

    //region public methods
    override fun onDestroy() {
        // The shared index outlives this fragment, so it is reset to 0 and the next form starts
        // from the first type instead of an earlier choice.
        feedbackTypeViewModel.updateFeedbackTypeIndex(0)
        super.onDestroy()
    }
    //endregion
}
