/*
 * Signs a user in through one of several routes: Facebook, Twitter, Google, a guest account, or a
 * registration ID typed into a text field and then confirmed on an activation screen. Each route
 * disables the sign-in buttons and shows the toolbar spinner while it runs, then hands the
 * credential to AccountManager. Its callback re-enables the buttons and either logs the action and
 * closes the screen or shows a toast. On the app's first run, a successful login or a skip starts
 * MainActivity with extras copied from the launching intent; on later runs the screen only
 * finishes. Results from the Google, Facebook and activation screens arrive through
 * onActivityResult, which forwards them to the Facebook callback manager when one exists.
 */
package kw.gov.paci.kuwaitfinderandroid

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.KeyEvent
import android.view.MenuItem
import android.view.View
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethodManager
import android.widget.Toast

import androidx.core.app.ActivityCompat

import com.facebook.CallbackManager
import com.facebook.FacebookCallback
import com.facebook.FacebookException
import com.facebook.login.LoginManager
import com.facebook.login.LoginResult
import com.google.android.gms.auth.api.signin.GoogleSignIn
import com.google.android.gms.auth.api.signin.GoogleSignInClient
import com.google.android.gms.auth.api.signin.GoogleSignInOptions
import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.GoogleApiAvailability
import com.google.android.gms.common.api.ApiException
import com.twitter.sdk.android.core.Twitter

import kotlinx.android.synthetic.main.activity_login.*

import kw.gov.paci.kuwaitfinderandroid.communication.tasks.logging.ActionLoggingTask
import kw.gov.paci.kuwaitfinderandroid.data.enums.ActionName
import kw.gov.paci.kuwaitfinderandroid.data.enums.ActionType
import kw.gov.paci.kuwaitfinderandroid.data.enums.LoginType
import kw.gov.paci.kuwaitfinderandroid.helpers.AccountManager
import kw.gov.paci.kuwaitfinderandroid.helpers.Storage

class LoginActivity : BaseActivity() {

    /**
     * Built once in onCreate and reused by every success path and by the skip button, so all
     * routes open MainActivity with the same extras, action and flags.
     */
    private lateinit var mainIntent: Intent
    /**
     * Stays null until the Facebook button is first tapped. Each tap replaces it with a new
     * manager, and onActivityResult forwards results to whichever one is current.
     */
    private var callbackManager: CallbackManager? = null
    /**
     * Set by initGoogle during onCreate, before any click listener can fire, and read when the
     * Google button is tapped.
     */
    private var googleSignInClient: GoogleSignInClient? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Twitter and Firebase are initialised here, ahead of the click listeners that call
        // AccountManager.authViaTwitter and authenticateWithFirebase.
        Twitter.initialize(this)

        AccountManager.initFirebase()

        // Configure sign-in to request the user's ID, email address, and basic profile. ID and
        // basic profile are included in DEFAULT_SIGN_IN.
        initGoogle()

        // The synthetic view properties used from here on (mainToolbar, the buttons, the text
        // field) resolve through the inflated layout, so they must not be touched before this
        // call.
        this.setContentView(R.layout.activity_login)

        // Show the back button on the toolbar unless this is the app's first run
        setSupportActionBar(mainToolbar)
        supportActionBar?.setDisplayShowTitleEnabled(false)
        toolbarTitle.text = this.getString(R.string.title_login)
        supportActionBar?.show()
        supportActionBar?.setDisplayHomeAsUpEnabled(!Storage.firstRun)
        supportActionBar?.setDisplayShowHomeEnabled(!Storage.firstRun)

        // Copies the selected document ID, search text, nearby text, notification type and the
        // launching action onto the intent, so MainActivity receives them as they arrived here.
        // Any extra that is absent is copied as null.
        mainIntent = Intent(this, MainActivity::class.java)
        mainIntent.putExtra("kuwaitfinderandroid.selected.document.id",
            intent.getStringExtra("kuwaitfinderandroid.selected.document.id"))
        mainIntent.putExtra("kuwaitfinderandroid.selected.text.search",
            intent.getStringExtra("kuwaitfinderandroid.selected.text.search"))
        mainIntent.putExtra("kuwaitfinderandroid.selected.text.nearby",
            intent.getStringExtra("kuwaitfinderandroid.selected.text.nearby"))
        mainIntent.putExtra("kuwaitfinderandroid.selected.notification.type",
            intent.getStringExtra("kuwaitfinderandroid.selected.notification.type"))
        mainIntent.action = intent.action
        mainIntent.flags = Intent.FLAG_ACTIVITY_NEW_TASK

        // Must run after setContentView because it changes the visibility of the Google and
        // Twitter buttons.
        modifyHuaweiView()

        btnFacebookSignIn.setOnClickListener {
            // A fresh callback manager is created on each tap. The Facebook result reaches it
            // later through onActivityResult, which then calls the callback registered below.
            callbackManager = CallbackManager.Factory.create()
            LoginManager.getInstance()
                .logInWithReadPermissions(this, arrayListOf("email", "public_profile"))
            toggleButtonInteractions(false)
            LoginManager.getInstance().registerCallback(callbackManager,
                object : FacebookCallback<LoginResult> {
                    override fun onSuccess(loginResult: LoginResult) {
                        // The Facebook access token is handed to Firebase. The buttons stay
                        // disabled until this inner callback runs, not when Facebook itself
                        // returns.
                        AccountManager.authenticateWithFirebase(loginResult.accessToken,
                            LoginType.Facebook)
                        { success ->
                            toggleButtonInteractions(true)
                            if (success) {
                                // Log the action
                                ActionLoggingTask(ActionType.User.name, ActionName.LoginViaFacebook.name,
                                    "User ID (${Storage.userId})")
                                   .execute {  }

                                // On the first run the main screen is started before finishing; on
                                // later runs only finish is called. Every successful route below
                                // closes the screen the same way.
                                if (Storage.firstRun)
                                    startActivity(mainIntent)
                                finish()
                            }
                            // If there is internet, then notify the user that there was a problem
                            else {
                                if (!isInternetAvailable())
                                    Toast.makeText(
                                        this@LoginActivity,
                                        getString(R.string.txt_no_internet),
                                        Toast.LENGTH_LONG
                                    ).show()
                                else
                                    Toast.makeText(
                                        this@LoginActivity,
                                        getString(R.string.error_registration),
                                        Toast.LENGTH_LONG
                                    ).show()
                            }
                        }

                    }

                    override fun onCancel() {
                        toggleButtonInteractions(true)
                    }

                    // Every Facebook error is logged. The toast shows the no-internet text when
                    // offline, otherwise the exception's own message.
                    override fun onError(exception: FacebookException) {
                        toggleButtonInteractions(true)
                        KuwaitFinderApplication.getInstance().logError(exception)
                        if (!isInternetAvailable())
                            Toast.makeText(
                                this@LoginActivity,
                                getString(R.string.txt_no_internet),
                                Toast.LENGTH_LONG
                            ).show()
                        else
                            Toast.makeText(
                                this@LoginActivity,
                                exception.message,
                                Toast.LENGTH_LONG
                            ).show()

                    }
                })
        }

        btnTwitterSignIn.setOnClickListener {
            toggleButtonInteractions(false)
            // Outcome handling matches the Facebook path: a failure while online shows the
            // registration error text.
            AccountManager.authViaTwitter(this) { success ->
                toggleButtonInteractions(true)
                if (success) {
                    // Log the action
                    ActionLoggingTask(ActionType.User.name, ActionName.LoginViaTwitter.name,
                        "User ID (${Storage.userId})")
                       .execute {  }

                    if (Storage.firstRun)
                        startActivity(mainIntent)
                    finish()
                }
                // If there is internet, then notify the user that there was a problem
                else {
                    if (!isInternetAvailable())
                        Toast.makeText(
                            this@LoginActivity,
                            getString(R.string.txt_no_internet),
                            Toast.LENGTH_LONG
                        ).show()
                    else
                        Toast.makeText(
                            this@LoginActivity,
                            getString(R.string.error_registration),
                            Toast.LENGTH_LONG
                        ).show()
                }
            }
        }



        // Hide the error message if the text edit content changes
        etRegistrationID.addTextChangedListener(object : TextWatcher {
            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                // The flag is cleared only when an error is showing, so typing in a clean state
                // changes nothing. registerUserId turns it on again for invalid input.
                if (tilRegistrationIDContainer.isErrorEnabled)
                    tilRegistrationIDContainer.isErrorEnabled = false
            }

            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}

            override fun afterTextChanged(s: Editable) {}
        })

        etRegistrationID.setOnEditorActionListener { _, actionId, event ->
            var handled = false
            // IME_ACTION_UNSPECIFIED is 0, the same value as IME_NULL, so this also covers the
            // hardware Enter key as well as the Done action. The Enter key reports its press and
            // its release; only the press registers.
            if (actionId == EditorInfo.IME_ACTION_UNSPECIFIED ||
                actionId == EditorInfo.IME_ACTION_DONE) {
                if (event?.action != KeyEvent.ACTION_UP) registerUserId()
                handled = true
            }
            handled
        }

        // The register button and the keyboard Done or Enter action both go through
        // registerUserId.
        btnRegister.setOnClickListener {
            registerUserId()
        }

        btnGoogleSignIn.setOnClickListener {
            toggleButtonInteractions(false)
            // The buttons are not re-enabled here. They come back on in onActivityResult once the
            // Google screen returns, whether sign-in succeeds or throws.
            val signInIntent = googleSignInClient!!.signInIntent
            ActivityCompat.startActivityForResult(this, signInIntent, SIGN_IN_GOOGLE, null)
        }

        // If this is not the first run and the user is already logged in as a guest,
        // then hide the guest login button
        if (!Storage.firstRun) {
            // Only the stored login type decides this. On the first run the guest button always
            // shows.
            if (Storage.userLoginType == LoginType.Anonymous.name) {
                btnGuestSignIn.visibility = View.GONE
            }
        }

        btnGuestSignIn.setOnClickListener {
            // The guest button is disabled and re-enabled on its own as well as through the shared
            // toggle, which also covers it.
            btnGuestSignIn.isEnabled = false
            toggleButtonInteractions(false)
            // A failure while online shows the guest login error text rather than the registration
            // one.
            AccountManager.loginAsGuest { success ->
                btnGuestSignIn.isEnabled = true
                toggleButtonInteractions(true)
                if (success) {
                    // Log the action
                    ActionLoggingTask(ActionType.User.name, ActionName.LoginAsGuest.name,
                        "User ID (${Storage.userId})")
                       .execute {  }

                    if (Storage.firstRun)
                        startActivity(mainIntent)
                    finish()
                }
                // If there is internet, then notify the user that there was a problem
                else {
                    if (!isInternetAvailable())
                        Toast.makeText(
                            this@LoginActivity,
                            getString(R.string.txt_no_internet),
                            Toast.LENGTH_LONG
                        ).show()
                    else
                        Toast.makeText(
                            this@LoginActivity,
                            getString(R.string.error_guest_login),
                            Toast.LENGTH_LONG
                        ).show()
                }
            }
        }

        // If this is not the app's first run, then remove the skip button.
        // Otherwise add an on click listener to move to the main activity
        if (!Storage.firstRun) {
            btnSkip.visibility = View.GONE
        }
        // The listener is attached even when the button is hidden. On the first run it opens
        // MainActivity; otherwise it only finishes.
        btnSkip.setOnClickListener {
            if (Storage.firstRun)
                startActivity(mainIntent)
            finish()
        }
    }

    /**
     * Reads and trims the text field, so " 55512345 " becomes "55512345", and lets
     * AccountManager.registerWithServer classify it. The returned string selects the reaction: an
     * email or phone error on the field container, a forced keyboard for a blank field, or, for
     * any other value, the activation screen with the same trimmed ID.
     */
    private fun registerUserId() {
        btnRegister.isEnabled = false
        toggleButtonInteractions(false)
        AccountManager.registerWithServer(etRegistrationID.text.toString().trim()) { result ->
            btnRegister.isEnabled = true
            toggleButtonInteractions(true)
            when (result) {
                "invalidEmail" -> {
                    tilRegistrationIDContainer.error = getString(R.string.error_invalid_email)
                    tilRegistrationIDContainer.isErrorEnabled = true
                }
                "invalidPhone" -> {
                    tilRegistrationIDContainer.error = getString(R.string.error_invalid_phone_number)
                    tilRegistrationIDContainer.isErrorEnabled = true
                }
                "blankField" -> {
                    // A blank field shows no error text; the keyboard is forced open on the field
                    // instead.
                    val imm = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
                    imm.showSoftInput(etRegistrationID, InputMethodManager.SHOW_FORCED)
                }
                else -> {
                    // Started with request code SIGN_IN_PACI. The else branch of onActivityResult
                    // decides whether this screen closes afterwards.
                    startActivityForResult(
                        Intent(
                            this@LoginActivity, ActivationActivity::class.java
                        ).putExtra("kuwaitfinderandroid.registrationid", etRegistrationID.text.toString().trim()),
                        SIGN_IN_PACI
                    )
                }
            }
        }
    }

    /**
     * Adds an ID token request for the web client ID from string resources, plus the email, on top
     * of the default sign-in options.
     */
    private fun initGoogle() {
        val gso = GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
            .requestIdToken(getString(R.string.default_web_client_id))
            .requestEmail()
            .build()

        googleSignInClient = GoogleSignIn.getClient(this, gso)
    }

    /**
     * When Google Play services reports anything other than SUCCESS, the Google and Twitter
     * buttons are hidden, leaving the other routes.
     */
    private fun modifyHuaweiView() {
        val googleApi = GoogleApiAvailability.getInstance()

        if (googleApi.isGooglePlayServicesAvailable(this) != ConnectionResult.SUCCESS) {
            btnGoogleSignIn.visibility = View.GONE
            btnTwitterSignIn.visibility = View.GONE
        }
    }

    /**
     * Called with false when a login starts and with true when its callback returns. For example,
     * false disables all six buttons and shows the toolbar spinner; true enables them and hides
     * it.
     */
    private fun toggleButtonInteractions(enable: Boolean) {
        btnFacebookSignIn.isEnabled = enable
        btnGoogleSignIn.isEnabled = enable
        btnGuestSignIn.isEnabled = enable
        btnTwitterSignIn.isEnabled = enable
        btnRegister.isEnabled = enable
        btnSkip.isEnabled = enable
        spinnerToolbar.visibility = if (enable) View.GONE else View.VISIBLE
    }

    /**
     * The toolbar up arrow closes this screen. The superclass result is still returned for every
     * item.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            android.R.id.home ->  {
                finish()
            }
        }
        return super.onOptionsItemSelected(item)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Every result, whatever its request code, goes to the Facebook callback manager first
        // when one exists, then to the superclass, then to the handling below.
        callbackManager?.onActivityResult(requestCode, resultCode, data)
        super.onActivityResult(requestCode, resultCode, data)
        when (requestCode) {
            SIGN_IN_GOOGLE -> {
                // The Task returned from this call is always completed, no need to attach
                // a listener.
                val task = GoogleSignIn.getSignedInAccountFromIntent(data)
                try {
                    // getResult throws ApiException when Google sign-in failed or was cancelled,
                    // which sends control to the catch block. On success the account is handed
                    // over as Any.
                    val account = task.getResult(ApiException::class.java)
                    AccountManager.authenticateWithFirebase(account as Any, LoginType.Google) { success ->
                        toggleButtonInteractions(true)
                        if (success) {
                            // Log the action
                            ActionLoggingTask(ActionType.User.name, ActionName.LoginViaGoogle.name,
                                "User ID (${Storage.userId})")
                               .execute {  }

                            if (Storage.firstRun)
                                startActivity(mainIntent)
                            finish()
                        } else {
                            // If there is internet, then notify the user that there was a problem
                            if (!isInternetAvailable())
                                Toast.makeText(
                                    this@LoginActivity,
                                    getString(R.string.txt_no_internet),
                                    Toast.LENGTH_LONG
                                ).show()
                            else
                                Toast.makeText(
                                    this@LoginActivity,
                                    getString(R.string.error_registration),
                                    Toast.LENGTH_LONG
                                ).show()
                        }
                    }

                } catch (e: ApiException) {
                    // The buttons are restored here because the success path restores them only
                    // inside the Firebase callback.
                    toggleButtonInteractions(true)
                    // Show an error message and log the error
                    Toast.makeText(
                        this@LoginActivity,
                        getString(R.string.error_registration),
                        Toast.LENGTH_LONG
                    ).show()
                    KuwaitFinderApplication.getInstance().logError(e)
                }
            }
            else -> {
                // Reached for the activation screen and for any other request code, including
                // Facebook's. The screen closes only when the returned result code equals
                // SIGN_IN_PACI, which is 100. Any other result code, such as a cancelled
                // activation, leaves the user here.
                if (resultCode == SIGN_IN_PACI) {
                    if (Storage.firstRun)
                        startActivity(mainIntent)
                    finish()
                }
            }
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Pending requests held by the application object are cancelled whenever this screen is
        // destroyed, including after a successful login calls finish.
        KuwaitFinderApplication.getInstance().cancelPendingRequests()
    }

    companion object {
        /**
         * Request code for the Google sign-in screen, matched in onActivityResult.
         */
        private const val SIGN_IN_GOOGLE = 0
        /**
         * Serves both as the request code for ActivationActivity and as the result code that
         * onActivityResult expects back. It is public, so code outside this class can refer to it.
         */
        const val SIGN_IN_PACI = 100
    }
}
