/*
 * Builds the menu screen, which shows the signed-in user's name, email, photo and login-provider
 * icon, and holds rows that open other screens, web pages, the store listing, a follow-us sheet,
 * and login or logout. The flow starts in onViewCreated, which subscribes to the shared
 * userViewModel.userObserver so that each emission calls refreshView. refreshView reads the
 * current user from AccountManager and fills the views through prepareMenu. prepareMenu hands any
 * profile photo to loadPhotoURL, which downloads it on a background thread. The fragment is also
 * the click listener for every row, and onClick picks the action by matching view ids. Views are
 * looked up through requireView(), so these methods must run only while the fragment's view
 * exists.
 */
package kw.gov.paci.kuwaitfinderandroid.fragments

import android.content.ActivityNotFoundException
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.browser.customtabs.CustomTabsIntent
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.core.widget.NestedScrollView
import androidx.fragment.app.Fragment
import androidx.fragment.app.activityViewModels
import com.google.firebase.auth.FirebaseUser
import com.google.firebase.perf.network.FirebasePerfUrlConnection
import java.io.IOException
import java.net.URL
import java.net.URLConnection
import java.util.Locale
import kw.gov.paci.kuwaitfinderandroid.KuwaitFinderApplication
import kw.gov.paci.kuwaitfinderandroid.LoginActivity
import kw.gov.paci.kuwaitfinderandroid.MainActivity
import kw.gov.paci.kuwaitfinderandroid.R
import kw.gov.paci.kuwaitfinderandroid.data.enums.LoginType
import kw.gov.paci.kuwaitfinderandroid.data.viewModels.UserViewModel
import kw.gov.paci.kuwaitfinderandroid.helpers.AccountManager
import kw.gov.paci.kuwaitfinderandroid.helpers.ImageHelper
import kw.gov.paci.kuwaitfinderandroid.helpers.Storage

class MenuFragment : Fragment(), View.OnClickListener {

    /**
     * Scoped to the host activity by activityViewModels(), so it is the same UserViewModel
     * instance that other fragments in that activity use.
     */
    private val userViewModel: UserViewModel by activityViewModels()

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_menu_layout, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Observed with viewLifecycleOwner so that updates stop when the view is destroyed. The
        // emitted value is ignored, because refreshView reads the user itself.
        userViewModel.userObserver.observe(viewLifecycleOwner) {
            refreshView()
        }
        // Produces the text "Kuwait Finder <release_type> v<APP_VERSION>" from the release_type
        // string resource and the application's version field.
        requireView().findViewById<TextView>(R.id.footerKFVersion).text = String.format("Kuwait Finder %s v%s", getString(R.string.release_type), KuwaitFinderApplication.instance.APP_VERSION)
        requireView().findViewById<TextView>(R.id.footerKFCopyRights).text =
            if (Storage.isArabic()) Storage.config?.miscellaneous?.copyRights?.arabic
            else Storage.config?.miscellaneous?.copyRights?.english

        // The fragment is registered as the listener for each of these eleven views, so every id
        // registered here needs a matching branch in onClick.
        requireView().findViewById<TextView>(R.id.tvUserName).setOnClickListener(this@MenuFragment)
        requireView().findViewById<ConstraintLayout>(R.id.layoutNotifications).setOnClickListener(this@MenuFragment)
        requireView().findViewById<ConstraintLayout>(R.id.layoutFeedback).setOnClickListener(this@MenuFragment)
        requireView().findViewById<ConstraintLayout>(R.id.layoutSettings).setOnClickListener(this@MenuFragment)
        requireView().findViewById<ConstraintLayout>(R.id.layoutHelp).setOnClickListener(this@MenuFragment)
        requireView().findViewById<ConstraintLayout>(R.id.layoutRateUs).setOnClickListener(this@MenuFragment)
        requireView().findViewById<ConstraintLayout>(R.id.layoutAbout).setOnClickListener(this@MenuFragment)
        requireView().findViewById<ConstraintLayout>(R.id.layoutFollow).setOnClickListener(this@MenuFragment)
        requireView().findViewById<ConstraintLayout>(R.id.layoutTerms).setOnClickListener(this@MenuFragment)
        requireView().findViewById<ConstraintLayout>(R.id.layoutPrivacyPolicy).setOnClickListener(this@MenuFragment)
        requireView().findViewById<ConstraintLayout>(R.id.layoutLoginToggle).setOnClickListener(this@MenuFragment)
    }

    override fun onClick(v: View?) {
        // A null view cannot be matched against any id, so the method returns without acting.
        if (v == null) return
        when {
            // Branches are checked from top to bottom, and the first view id that matches wins.
            // Each check looks the view up again through requireView().
            v.id == requireView().findViewById<TextView>(R.id.tvUserName).id ->
                if(requireView().findViewById<TextView>(R.id.tvUserName).text == getString(R.string.title_login)) {
                    startActivity(Intent(context,LoginActivity::class.java))
                }
            v.id == requireView().findViewById<ConstraintLayout>(R.id.layoutNotifications).id ->
                (activity as? MainActivity)?.openFragment(NotificationsFragment::class.java.simpleName)
            // Feedback needs a network connection. If the host is not a MainActivity, the safe
            // call returns null, which is not true, so the no-internet snackbar is shown instead.
            v.id == requireView().findViewById<ConstraintLayout>(R.id.layoutFeedback).id ->
                if((activity as? MainActivity)?.isInternetAvailable() == true)
                    (activity as? MainActivity)?.openFeedbackForm()
                else
                    MainActivity.showSnackbarMessage(getString(R.string.txt_no_internet))//show Error
            v.id == requireView().findViewById<ConstraintLayout>(R.id.layoutSettings).id ->
                (activity as? MainActivity)?.openFragment(SettingsFragment::class.java.simpleName)
            v.id == requireView().findViewById<ConstraintLayout>(R.id.layoutHelp).id -> {
                try {
                    // If the config has no helpURL, an empty Uri is launched. When no activity can
                    // handle the launch, the error is logged rather than shown to the user.
                    CustomTabsIntent.Builder().build().launchUrl(requireContext(), Uri.parse(Storage.config?.miscellaneous?.helpURL ?: ""))
                } catch (e: ActivityNotFoundException) {
                    KuwaitFinderApplication.instance.logError(e)
                }
            }
            v.id == requireView().findViewById<ConstraintLayout>(R.id.layoutRateUs).id ->
                try {
                    // The store link is taken from the storeURL map under the key "Android". A
                    // missing config or key falls back to an empty Uri.
                    val uri = Uri.parse(Storage.config?.miscellaneous?.storeURL?.get("Android") ?: "")
                    startActivity(Intent(Intent.ACTION_VIEW, uri))
                } catch (e: ActivityNotFoundException) {
                    KuwaitFinderApplication.instance.logError(e)
                }
            v.id == requireView().findViewById<ConstraintLayout>(R.id.layoutAbout).id -> {
                try {
                    CustomTabsIntent.Builder().build().launchUrl(requireContext(), Uri.parse(Storage.config?.miscellaneous?.aboutURL ?: ""))
                } catch (e: ActivityNotFoundException) {
                    KuwaitFinderApplication.instance.logError(e)
                }
            }
            v.id == requireView().findViewById<ConstraintLayout>(R.id.layoutFollow).id -> {
                val followUsSheet = FollowUsBottomSheetDialogFragment()
                activity?.let {
                    followUsSheet.show(
                        it.supportFragmentManager,
                        FollowUsBottomSheetDialogFragment::class.java.simpleName
                    )
                }
            }
            v.id == requireView().findViewById<ConstraintLayout>(R.id.layoutTerms).id ->
                try {
                    // Appends "?&language=" plus the current language, lowercased with
                    // Locale.ENGLISH so the result does not depend on the device locale. For
                    // example, a language that prints as "EN" becomes "language=en".
                    CustomTabsIntent.Builder().build().launchUrl(
                        requireContext(),
                        Uri.parse((Storage.config?.miscellaneous?.termsURL?:"") + "?&language=${Storage.getCurrentLanguage().toString().lowercase(Locale.ENGLISH)}")
                    )
                } catch (e: ActivityNotFoundException) {
                    KuwaitFinderApplication.instance.logError(e)
                }
            v.id == requireView().findViewById<ConstraintLayout>(R.id.layoutPrivacyPolicy).id ->
                try {
                    // Unlike the terms link, only "&language=..." is appended here, so the
                    // parameter is added straight onto whatever privacyPolicyURL already holds.
                    CustomTabsIntent.Builder().build().launchUrl(
                        requireContext(),
                        Uri.parse((Storage.config?.miscellaneous?.privacyPolicyURL?:"") + "&language=${Storage.getCurrentLanguage().toString().lowercase(Locale.ENGLISH)}")
                    )
                } catch (e: ActivityNotFoundException) {
                    KuwaitFinderApplication.instance.logError(e)
                }
            v.id == requireView().findViewById<ConstraintLayout>(R.id.layoutLoginToggle).id -> {
                // The toggle label set by prepareMenu decides the action. The login title opens
                // LoginActivity. Any other text means a user is signed in, and
                // AccountManager.logout() runs only when MainActivity reports a connection;
                // otherwise a snackbar is shown.
                if (requireView().findViewById<TextView>(R.id.tvLoginToggleText).text == getString(R.string.title_login)) {
                    startActivity(Intent(context,LoginActivity::class.java))
                } else {
                    if((activity as? MainActivity)?.isInternetAvailable() == true) {
                        AccountManager.logout()
                    } else {
                        MainActivity.showSnackbarMessage(getString(R.string.txt_no_internet))
                    }
                }
            }
        }
    }

    /**
     * Sorts the user into three cases: signed in and not anonymous, anonymous, or null. Each case
     * sets the name area and photo. The toggle label and provider icon are then set after the when
     * block, whichever case ran.
     */
    private fun prepareMenu(user: FirebaseUser?) {
        when {
            user != null && !user.isAnonymous -> {
                // With no display name, one line shows the stored username, or the guest text if
                // none is stored.
                if (user.displayName.isNullOrEmpty()) {
                    showOneLineForUserName(Storage.username ?: getString(R.string.txt_guest))
                } else {
                    // With both a display name and a stored username, the else branch moves the
                    // name up to vertical bias 0.2 and shows the username below it in tvEmail.
                    // With only a display name, one centred line is shown.
                    if (Storage.username.isNullOrEmpty()) {
                        showOneLineForUserName(
                            if (user.displayName != null) {
                                user.displayName!!
                            } else {
                                ""
                            }
                        )
                    } else {
                        (requireView().findViewById<TextView>(R.id.tvUserName)?.layoutParams as? ConstraintLayout.LayoutParams)?.verticalBias = 0.2F
                        requireView().findViewById<TextView>(R.id.tvUserName)?.let {
                            it.text = user.displayName
                        }
                        requireView().findViewById<TextView>(R.id.tvEmail)?.let {
                            it.visibility = View.VISIBLE
                            it.text = Storage.username
                        }
                    }
                }
                // A non-empty photo URL starts an asynchronous download. Otherwise the default
                // person drawable is set right away.
                if (user.photoUrl != null && user.photoUrl.toString().isNotEmpty())
                    loadPhotoURL(user.photoUrl.toString())
                else requireView().findViewById<ImageView>(R.id.ivUserPhoto)?.let { image ->
                        image.setImageDrawable(
                            ContextCompat.getDrawable(
                                requireContext(),
                                R.drawable.person
                            )
                        )
                    }
            }
            // Anonymous users are labelled as guests and always get the default person image, even
            // if they have a photoUrl.
            user != null && user.isAnonymous -> {
                showOneLineForUserName(getString(R.string.txt_guest))
                requireView().findViewById<ImageView>(R.id.ivUserPhoto)?.let { image ->
                    image.setImageDrawable(
                        ContextCompat.getDrawable(
                            requireContext(),
                            R.drawable.person
                        )
                    )
                }
            }
            else -> {
                // The login title set here is the text that onClick checks to make the name label
                // open LoginActivity.
                showOneLineForUserName(getString(R.string.title_login))
                requireView().findViewById<ImageView>(R.id.ivUserPhoto)?.let { image ->
                    image.setImageDrawable(
                        ContextCompat.getDrawable(
                            requireContext(),
                            R.drawable.person
                        )
                    )
                }
            }
        }
        // The toggle reads "logout" only for a signed-in user who is not anonymous. Anonymous and
        // null users both see "login".
        requireView().findViewById<TextView>(R.id.tvLoginToggleText)?.let {
            it.text = if (user != null && !user.isAnonymous) {
                getString(R.string.title_logout)
            } else getString(R.string.title_login)
        }

        // The provider icon comes from the stored Storage.userLoginType string, matched against
        // LoginType enum names, not from the user argument. Any other value, including null,
        // clears the icon.
        when (Storage.userLoginType) {
            LoginType.Facebook.name -> {
                requireView().findViewById<ImageView>(R.id.ivLoginTypeIcon)?.let { image ->
                    image.setImageDrawable(
                        ContextCompat.getDrawable(
                            requireContext(),
                            R.drawable.facebook_simple_icon
                        )
                    )
                }
            }
            LoginType.Google.name -> {
                requireView().findViewById<ImageView>(R.id.ivLoginTypeIcon)?.let { image ->
                    image.setImageDrawable(
                        ContextCompat.getDrawable(
                            requireContext(),
                            R.drawable.google_simple_icon
                        )
                    )
                }
            }
            LoginType.Twitter.name -> {
                requireView().findViewById<ImageView>(R.id.ivLoginTypeIcon)?.let { image ->
                    image.setImageDrawable(
                        ContextCompat.getDrawable(
                            requireContext(),
                            R.drawable.twitter_simple_icon
                        )
                    )
                }
            }
            else -> {
                requireView().findViewById<ImageView>(R.id.ivLoginTypeIcon)?.let { image ->
                    image.setImageDrawable(
                        null
                    )
                }
            }
        }
    }

    /**
     * The single-line layout hides tvEmail and centres the name at vertical bias 0.5. This undoes
     * the 0.2 two-line layout that prepareMenu sets when an email line is shown.
     */
    private fun showOneLineForUserName(userName: String) {
        requireView().findViewById<TextView>(R.id.tvUserName)?.text = userName
        requireView().findViewById<TextView>(R.id.tvEmail)?.visibility = View.GONE
        (requireView().findViewById<TextView>(R.id.tvUserName)?.layoutParams as? ConstraintLayout.LayoutParams)?.verticalBias = 0.5F
    }

    private fun loadPhotoURL(photoURL: String) {
        // The download runs off the main thread because Android forbids network access there.
        // Every view change is posted back to the ImageView's thread, and none is made once the
        // view is gone.
        Thread {
            try {
                val url = URL(photoURL)
                // The connection is wrapped by Firebase Performance's instrument call so the
                // request is measured, then cast back to URLConnection to read the stream.
                val connection: URLConnection = FirebasePerfUrlConnection.instrument(url.openConnection()) as URLConnection
                // decodeStream returns null when the downloaded bytes are not a decodable image,
                // and that case falls back to the person drawable.
                val bmp: Bitmap? = BitmapFactory.decodeStream(connection.getInputStream())
                if (bmp == null) {
                    view?.findViewById<ImageView>(R.id.ivUserPhoto)?.post {
                        view?.findViewById<ImageView>(R.id.ivUserPhoto)?.let { image ->
                            image.setImageDrawable(
                                ContextCompat.getDrawable(
                                    image.context,
                                    R.drawable.person
                                )
                            )
                        }
                    }
                } else {
                    view?.findViewById<ImageView>(R.id.ivUserPhoto)?.post {
                        // The user is checked again when the posted block runs, because the user
                        // may have signed out or become anonymous during the download. In that
                        // case the photo is discarded and the image shown at that moment is kept.
                        val user: FirebaseUser? = AccountManager.getCurrentUser()
                        if (user != null && !user.isAnonymous) {
                            // Padding is cleared so the downloaded bitmap fills the ImageView. The
                            // bitmap is first passed through ImageHelper.getRoundedCornerBitmap
                            // with the value 56.
                            view?.findViewById<ImageView>(R.id.ivUserPhoto)?.setPadding(0, 0, 0, 0)
                            view?.findViewById<ImageView>(R.id.ivUserPhoto)?.setImageBitmap(  ImageHelper.getRoundedCornerBitmap(bmp, 56))
                        }
                    }
                }
            } catch (e: IOException) {
                // MalformedURLException is a subclass of IOException, so a malformed photo URL
                // also ends here and gets the person drawable.
                view?.findViewById<ImageView>(R.id.ivUserPhoto)?.post {
                    view?.findViewById<ImageView>(R.id.ivUserPhoto)?.let { image ->
                        image.setImageDrawable(
                            ContextCompat.getDrawable(
                                image.context,
                                R.drawable.person
                            )
                        )
                    }
                }
                // The error is logged after the fallback image is posted, so logging does not
                // delay the UI update.
                KuwaitFinderApplication.instance.logError(e)
            }
        }.start()
    }

    /**
     * Scrolls back to the top and rebuilds from AccountManager.getCurrentUser(), not from the observed
     * value.
     */
    fun refreshView() {
        // Called for every user update, so the menu scrolls back to the top each time the account
        // state changes.
        requireView().findViewById<NestedScrollView>(R.id.ScrollContainerMenu)?.smoothScrollTo(0, 0)
        prepareMenu(AccountManager.getCurrentUser())
    }
}
