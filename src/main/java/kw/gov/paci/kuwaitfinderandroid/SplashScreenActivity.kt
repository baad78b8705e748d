/*
 * Acts as a launch screen that works out where the user was headed and then opens the matching
 * screen. Each onStart runs getServerURL, which fetches remote settings, sends an unmarked device
 * token and then calls handleNewIntent from its completion listener. handleNewIntent reads a
 * dynamic link, a VIEW URI or a search action into the selected fields and then calls loadConfig,
 * whether link lookup succeeds or fails. loadConfig loads the app configuration, fills any empty
 * selection from notification extras and either blocks with a snackbar or forwards the selection
 * to the next screen. The selected fields and notificationType are shared state: handleNewIntent
 * writes them before loadConfig reads them, so that order must hold.
 */
package kw.gov.paci.kuwaitfinderandroid

import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.widget.Toast

import androidx.activity.viewModels
import androidx.coordinatorlayout.widget.CoordinatorLayout
import androidx.core.content.ContextCompat

import com.google.android.material.snackbar.BaseTransientBottomBar
import com.google.android.material.snackbar.Snackbar
import com.google.firebase.dynamiclinks.ktx.dynamicLinks
import com.google.firebase.ktx.Firebase
import com.google.firebase.remoteconfig.ktx.get
import com.google.firebase.remoteconfig.ktx.remoteConfig
import com.google.firebase.remoteconfig.ktx.remoteConfigSettings
import com.google.gson.Gson
import java.net.URLDecoder

import kw.gov.paci.kuwaitfinderandroid.communication.tasks.configuration.GetConfigurationTask
import kw.gov.paci.kuwaitfinderandroid.communication.tasks.device.UpdateDeviceInfoTask
import kw.gov.paci.kuwaitfinderandroid.data.enums.Language
import kw.gov.paci.kuwaitfinderandroid.data.taskResult.configurationTaskResult.Configuration
import kw.gov.paci.kuwaitfinderandroid.data.viewModels.UserViewModel
import kw.gov.paci.kuwaitfinderandroid.helpers.AccountManager
import kw.gov.paci.kuwaitfinderandroid.helpers.NotificationTopicsManager
import kw.gov.paci.kuwaitfinderandroid.helpers.Storage

class SplashScreenActivity : BaseActivity() {

    /**
     * Routing selection, set from a deep link in handleNewIntent or from notification extras in
     * loadConfig, then passed as extras to the next screen. Null or empty means nothing was
     * selected.
     */
    private var selectedDocumentID: String? = null
    private var selectedTextSearch: String? = null
    private var selectedTextNearBy: String? = null
    /**
     * Kept as an empty string rather than null when there is no type. A non-empty value alone is
     * enough to mark the intent with the general notification action.
     */
    private var notificationType: String = ""
    /**
     * Scoped to this activity. onStart pushes the current account into it on every start.
     */
    private val userViewModel: UserViewModel by viewModels()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_splash_screen)

        // Storage is wiped once while the flag is set. Resetting the flag right after keeps later
        // launches from wiping it again.
        if (Storage.isFreshKF3Update) {
            Storage.clearStorage()
            Storage.isFreshKF3Update = false
        }

        // An intent with the change-language extra toggles the stored language between Arabic and
        // English. This happens only when checkAndroidVersionIsTIRAMISU returns false; otherwise
        // the stored language is left as is.
        if (intent.getBooleanExtra("kuwaitfinderandroid.change.language", false)) {
            if (!checkAndroidVersionIsTIRAMISU()) {
                if (Storage.isArabic()) {
                    Storage.saveLanguage(Language.English)
                } else {
                    Storage.saveLanguage(Language.Arabic)
                }
            }
        }

        // Runs once per creation. Configuration and routing start later, from onStart.
        AccountManager.initFirebase()
    }

    /**
     * Runs after each pass of handleNewIntent and again from the maintenance Retry button. A
     * fetched configuration replaces Storage.config only if it converts cleanly; otherwise the
     * previously stored one is used.
     */
    private fun loadConfig() {
        GetConfigurationTask().execute {
            if (it != null && it.isSuccessful && it.result != null) {
                // The result is copied into a Configuration by going through a JSON tree. A
                // conversion error is logged and gives null, and then the elvis keeps the earlier
                // Storage.config.
                Storage.config = try {
                    val gson = Gson()
                    val jsonConfig: com.google.gson.JsonElement = gson.toJsonTree(it.result)
                    gson.fromJson(jsonConfig, Configuration::class.java)
                } catch (e: Exception) {
                    KuwaitFinderApplication.getInstance().logError(e)
                    null
                } ?: Storage.config

                // A missing page size counts as 0, so an absent value or a value such as 10
                // becomes 20, while 25 stays 25. If search itself is null, the assignment does
                // nothing.
                if (Storage.config?.search?.pageSize ?: 0 < 20) {
                    Storage.config?.search?.pageSize = 20
                }
            }

            // A config with a version is needed to continue, whether it was just fetched or kept
            // from an earlier run. Without one, a launch-error toast is shown and the user stays
            // on this screen.
            if (Storage.config?.version != null) {

                // Fall back to notification extras when no deep link data was found
                if (selectedTextSearch.isNullOrEmpty() && selectedDocumentID.isNullOrEmpty()) {
                    selectedDocumentID = intent.getStringExtra("id")
                    selectedTextSearch = intent.getStringExtra("text")
                    selectedTextNearBy = intent.getStringExtra("nearBy")
                    notificationType = intent.getStringExtra("type") ?: ""
                }

                // A selected document, a search text or a notification type each set the general
                // notification action. That action is later copied onto the next screen's intent.
                if (!selectedDocumentID.isNullOrEmpty()) {
                    intent.action = MainActivity.ACTION_GENERAL_NOTIFICATION
                } else if (!selectedTextSearch.isNullOrEmpty() || notificationType.isNotEmpty()) {
                    intent.action = MainActivity.ACTION_GENERAL_NOTIFICATION
                }

                // Called before the branch below, so it runs in the disabled, maintenance and
                // routing cases alike.
                NotificationTopicsManager.syncTopicSubscriptionWithLocalStorage()

                // The version null check above backs both !! operators. A disabled version blocks
                // the app with an indefinite snackbar whose action opens the Android store URL
                // from the config.
                if (!Storage.config!!.version!!.enabled) {

                    val snack = Snackbar.make(
                        findViewById(R.id.snackbarConfig),
                        getString(R.string.msg_app_disabled),
                        Snackbar.LENGTH_INDEFINITE
                    ).setAction(getString(R.string.btn_update)) {

                        // If no installed app can open the store link, the
                        // ActivityNotFoundException is logged instead of crashing the activity.
                        try {
                            startActivity(
                                Intent(
                                    Intent.ACTION_VIEW, Uri.parse(
                                        Storage.config?.miscellaneous?.storeURL?.get("Android")
                                    )
                                )
                            )
                        } catch (e: ActivityNotFoundException) {
                            KuwaitFinderApplication.getInstance().logError(e)
                        }

                    }.setActionTextColor(
                        ContextCompat.getColor(
                            this,
                            R.color.colorYellow
                        )
                    ).addCallback(object : BaseTransientBottomBar.BaseCallback<Snackbar>() {
                        // Clearing the CoordinatorLayout behavior once the snackbar is shown
                        // removes swipe-to-dismiss, so the blocking message cannot be swiped away.
                        override fun onShown(transientBottomBar: Snackbar) {
                            val params = transientBottomBar.view.layoutParams

                            if (params is CoordinatorLayout.LayoutParams) {
                                params.behavior = null
                            }

                        }
                    })

                    snack.show()

                } else if (Storage.config!!.version!!.isUnderMaintenance) {

                    // Reached only when the version is enabled, so the disabled check wins if both
                    // flags are set. Retry calls loadConfig again, which refetches the
                    // configuration and repeats these checks.
                    val snack = Snackbar.make(
                        findViewById(R.id.snackbarConfig),
                        getString(R.string.msg_app_under_maintenance),
                        Snackbar.LENGTH_INDEFINITE
                    ).setAction(getString(R.string.btn_retry)) {

                        loadConfig()

                    }.setActionTextColor(
                        ContextCompat.getColor(
                            this,
                            R.color.colorYellow
                        )
                    ).addCallback(object : BaseTransientBottomBar.BaseCallback<Snackbar>() {
                        override fun onShown(transientBottomBar: Snackbar) {
                            val params = transientBottomBar.view.layoutParams

                            if (params is CoordinatorLayout.LayoutParams) {
                                params.behavior = null
                            }

                        }
                    })

                    snack.show()

                } else {
                    // Routing order: language not chosen, then first run, then the main screen.
                    // When no language is chosen and checkAndroidVersionIsTIRAMISU is true,
                    // MainActivity opens directly and the language chooser is skipped.
                    if (!Storage.isLanguageChosen()) {
                        if (checkAndroidVersionIsTIRAMISU()) {
                            val i = Intent(this, MainActivity::class.java)
                            i.putExtra(
                                "kuwaitfinderandroid.selected.document.id",
                                selectedDocumentID
                            )
                            i.putExtra(
                                "kuwaitfinderandroid.selected.text.search",
                                selectedTextSearch
                            )
                            i.putExtra(
                                "kuwaitfinderandroid.selected.text.nearby",
                                selectedTextNearBy
                            )
                            i.putExtra(
                                "kuwaitfinderandroid.selected.notification.type",
                                notificationType
                            )
                            // Copying the action carries over the general notification marker.
                            // Selection fields that were never filled are passed as null extras.
                            i.action = intent.action
                            // The target activity is started as a new task, and this splash screen
                            // finishes right after.
                            i.flags = Intent.FLAG_ACTIVITY_NEW_TASK
                            startActivity(i)
                        } else {
                            val i = Intent(this, ChooseLanguageActivity::class.java)
                            i.putExtra(
                                "kuwaitfinderandroid.selected.document.id",
                                selectedDocumentID
                            )
                            i.putExtra(
                                "kuwaitfinderandroid.selected.text.search",
                                selectedTextSearch
                            )
                            i.putExtra(
                                "kuwaitfinderandroid.selected.text.nearby",
                                selectedTextNearBy
                            )
                            i.putExtra(
                                "kuwaitfinderandroid.selected.notification.type",
                                notificationType
                            )
                            i.action = intent.action
                            i.flags = Intent.FLAG_ACTIVITY_NEW_TASK
                            startActivity(i)
                        }
                    } else if (Storage.firstRun) {
                        val i = Intent(this, LoginActivity::class.java)
                        i.putExtra("kuwaitfinderandroid.selected.document.id", selectedDocumentID)
                        i.putExtra("kuwaitfinderandroid.selected.text.search", selectedTextSearch)
                        i.putExtra("kuwaitfinderandroid.selected.text.nearby", selectedTextNearBy)
                        i.putExtra("kuwaitfinderandroid.selected.notification.type", notificationType)
                        i.action = intent.action
                        i.flags = Intent.FLAG_ACTIVITY_NEW_TASK
                        startActivity(i)
                    } else {
                        val i = Intent(this, MainActivity::class.java)
                        i.putExtra("kuwaitfinderandroid.selected.document.id", selectedDocumentID)
                        i.putExtra("kuwaitfinderandroid.selected.text.search", selectedTextSearch)
                        i.putExtra("kuwaitfinderandroid.selected.text.nearby", selectedTextNearBy)
                        i.putExtra("kuwaitfinderandroid.selected.notification.type", notificationType)
                        i.action = intent.action
                        i.flags = Intent.FLAG_ACTIVITY_NEW_TASK
                        startActivity(i)
                    }

                    // Reached only on the routing branch. The disabled and maintenance snackbars
                    // keep this activity on screen.
                    finish()
                }
            } else {
                Toast.makeText(
                    this,
                    getString(R.string.error_app_launch),
                    Toast.LENGTH_LONG
                ).show()
            }
        }
    }

    /**
     * Called from onStart, so it runs every time the activity becomes visible. Its completion
     * listener always ends by calling handleNewIntent, whether the fetch succeeded or failed.
     */
    private fun getServerURL() {
        val remoteConfig = Firebase.remoteConfig
        val configSettings = remoteConfigSettings {
            // Remote values are fetched from the server at most once per 43200 seconds (12 hours).
            // Calls inside that window complete with cached values.
            minimumFetchIntervalInSeconds = 43200
            fetchTimeoutInSeconds = 60
        }

        remoteConfig.setConfigSettingsAsync(configSettings)
        // Values from the XML resource are used for keys that the server does not return.
        remoteConfig.setDefaultsAsync(R.xml.remote_config_defaults)

        remoteConfig.fetchAndActivate()
            .addOnCompleteListener(this) { fetchTask ->
                if (fetchTask.isSuccessful) {
                    remoteConfig.activate()

                    Storage.serverURL = remoteConfig["ServerURL"].asString()
                    Storage.serverURL = remoteConfig["ServerURL"].asString()
                    Storage.storeRemoteConfig(remoteConfig["Android"].asString())
                    // An empty ServerURL falls back to the bundled server_url string. An empty
                    // loggingURL falls back to that same resource.
                    if (Storage.serverURL.isEmpty()) {
                        Storage.serverURL = getString(R.string.server_url)
                    }
                    if (Storage.loggingURL.isEmpty()) {
                        Storage.loggingURL = getString(R.string.server_url)
                    }
                } else {
                    // On failure the stored URLs keep their earlier values, and the token and link
                    // steps below still run.
                    KuwaitFinderApplication.getInstance().logError(fetchTask.exception)
                }

                // A token wrapped in "###" has already been sent to the server
                if (!Storage.deviceToken.startsWith("###") && !Storage.deviceToken.endsWith("###")) {
                    // The token is captured before the request. The callback can then compare it
                    // with Storage.deviceToken to see whether the token changed while the request
                    // was in flight.
                    val sentToken = Storage.deviceToken
                    UpdateDeviceInfoTask(sentToken)
                        .execute { updateDeviceTokenResult ->
                            if (updateDeviceTokenResult != null && updateDeviceTokenResult.isSuccessful) {

                                // The server's answer is read as a Boolean through a JSON tree. A
                                // conversion error is logged and treated like a non-true answer,
                                // so the token stays unmarked and is sent again on the next start.
                                val result =
                                    try {
                                        val gson = Gson()
                                        val jsonResult: com.google.gson.JsonElement = gson.toJsonTree(
                                            updateDeviceTokenResult.result
                                        )
                                        gson.fromJson(jsonResult, Boolean::class.java)
                                    } catch (e: Exception) {
                                        KuwaitFinderApplication.getInstance().logError(e)
                                        null
                                    }

                                if (result == true && Storage.deviceToken == sentToken) {
                                    // For example, "abc" becomes "###abc###". A later start then
                                    // sees the markers and does not send the token again. A token
                                    // that changed meanwhile was not sent here, so it stays as is.
                                    Storage.deviceToken = "###" + sentToken + "###"
                                }
                            }
                        }
                }

                // Called without waiting for the token update, so routing can go ahead while that
                // request is still pending.
                handleNewIntent(intent)
            }
    }


    /**
     * Fills the selection fields from the given intent and then calls loadConfig on both success
     * and failure. A link lookup error therefore never stops the launch.
     */
    private fun handleNewIntent(intent: Intent) {
        Firebase.dynamicLinks
            .getDynamicLink(intent)
            .addOnSuccessListener(this) { pendingDynamicLinkData ->
                // Get deep link from result (may be null if no link is found)
                val deepLink: Uri? =
                    if (pendingDynamicLinkData != null) {
                        // A Firebase dynamic link takes precedence. Otherwise the data URI of a
                        // plain VIEW intent is used, and any other intent gives no link.
                        pendingDynamicLinkData.link
                    } else if (Intent.ACTION_VIEW == intent.action && intent.data != null) {
                        intent.data!!.buildUpon().build()
                    } else {
                        null
                    }


                // getQueryParameter throws UnsupportedOperationException on an opaque URI, so the
                // decoded text after "?q=" is used as the search instead. For example,
                // "geo:0,0?q=cafe+shop" gives "cafe shop", and a link without "?q=" gives "".
                try {
                    // For a hierarchical URI, an absent key gives null, which overwrites any
                    // selection left from an earlier intent.
                    selectedDocumentID = deepLink?.getQueryParameter("id")
                    selectedTextSearch = deepLink?.getQueryParameter("text")
                    selectedTextNearBy = deepLink?.getQueryParameter("nearby")

                } catch (e: UnsupportedOperationException) {
                    if (deepLink != null && deepLink.isOpaque) {
                        selectedTextSearch = URLDecoder.decode(deepLink.toString().substringAfter("?q=", ""), "UTF-8")
                    }
                }

                // A search action puts its text in the "query" extra. That text is used only when
                // no link supplied a search.
                if (selectedTextSearch.isNullOrEmpty()
                    && intent.action == "com.google.android.gms.actions.SEARCH_ACTION"
                ) {
                    selectedTextSearch = intent.getStringExtra("query")
                }

                loadConfig()
            }
            .addOnFailureListener(this) { e ->
                KuwaitFinderApplication.getInstance().logError(e)
                loadConfig()
            }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Later steps read the activity's intent, so it becomes the new one.
        setIntent(intent)
        // Parses the new intent's links and reruns loadConfig. Remote settings are not fetched
        // again here.
        handleNewIntent(intent)
    }

    override fun onStart() {
        super.onStart()

        // Starts the remote settings fetch, which leads on to link handling and routing. The
        // account steps below run without waiting for it.
        getServerURL()

        val currentUser = AccountManager.getCurrentUser()
        userViewModel.updateUser(currentUser)

        // With no account, the stored user data is cleared. On a first run with an account, that
        // account is logged out. Otherwise a stored anonymous ID, if there is one, is linked to
        // the current account.
        if (currentUser == null) {
            Storage.storeUserData(null, null, null)
        } else if (Storage.firstRun) {
            AccountManager.logout()
        } else {
            val anonymousID = Storage.anonymousID

            if (anonymousID != null) {
                AccountManager.linkAnonymousUser(anonymousID)
            }
        }
    }
}
