/*
 * Signs users in and keeps the signed-in state in one place. An email or phone id is checked
 * locally and sent to the server to register; the activation code is exchanged for a custom token,
 * which is then used for a Firebase sign-in. Users can also sign in with Google, Facebook or
 * Twitter credentials, or as a guest. Each successful sign-in posts the Firebase user to
 * userObserver and records uid, id and login type through Storage.storeUserData; logout clears
 * both. When the user signing in is an anonymous Firebase user, the guest's Storage.userId is read
 * before storeUserData runs and is handed to linkAnonymousUser. initFirebase must run before auth
 * is touched, and only getCurrentUser and logout call it on demand.
 */
package kw.gov.paci.kuwaitfinderandroid.helpers

import android.app.Activity
import androidx.lifecycle.MutableLiveData
import com.facebook.AccessToken
import com.google.android.gms.auth.api.signin.GoogleSignInAccount
import com.google.android.gms.tasks.Task
import com.google.firebase.auth.AuthResult
import com.google.firebase.auth.FacebookAuthProvider
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.auth.FirebaseUser
import com.google.firebase.auth.GoogleAuthProvider
import com.google.firebase.auth.OAuthProvider
import com.google.firebase.auth.TwitterAuthProvider
import com.google.firebase.auth.ktx.auth
import com.google.firebase.ktx.Firebase
import com.google.gson.Gson
import com.twitter.sdk.android.core.TwitterAuthToken
import com.twitter.sdk.android.core.TwitterSession
import java.util.Locale
import kw.gov.paci.kuwaitfinderandroid.communication.tasks.user.ActivateTask
import kw.gov.paci.kuwaitfinderandroid.communication.tasks.user.LinkTask
import kw.gov.paci.kuwaitfinderandroid.communication.tasks.user.RegisterTask

object AccountManager {

    /**
     * Result codes for registerWithServer; each call passes exactly one of them to onResponse.
     */
    const val SUCCESSFUL_OPERATION = "successfulOperation"
    const val ERROR_BLANK_FIELD = "blankField"
    const val ERROR_INVALID_EMAIL = "invalidEmail"
    const val ERROR_INVALID_PHONE = "invalidPhone"

    /**
     * Both are set only in initFirebase, so reading them earlier throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var auth: FirebaseAuth
    private lateinit var provider: OAuthProvider.Builder
    /**
     * Values are sent with postValue from Firebase task listeners, so observers receive them later
     * on the main thread; logout posts null.
     */
    val userObserver: MutableLiveData<FirebaseUser?> = MutableLiveData()

    fun isValidEmail(userId: kotlin.String) =
        android.util.Patterns.EMAIL_ADDRESS.matcher(userId).matches()

    /**
     * Needs a prefix of "+", "00" or two Arabic-Indic zeros, then 6 to 14 digits that may be
     * Western or Arabic-Indic (U+0660–U+0669). For example "+96512345678" passes with 11 digits,
     * "12345678" fails for lack of a prefix, and "00965" fails with only 3 digits.
     */
    fun isValidPhoneNumber(userId: kotlin.String) =
        userId.matches("^((\\+)|((00)|(\u0660\u0660)))([0-9]|[\u0660-\u0669]){6,14}$".toRegex())

    fun registerWithServer(
        userId: String, onResponse: (response: String) -> Unit,
    ) {
        // Any ASCII letter sends the id to the email check; everything else goes to the phone
        // check. For example "a1234567" is reported as invalidEmail, not invalidPhone. Each
        // failing branch reports its code through also and then yields false.
        val isValid =
            if (userId.isBlank()) false.also { onResponse(ERROR_BLANK_FIELD) }
            else if (userId.contains("[a-zA-Z]+".toRegex()))
                if (!isValidEmail(userId)) false.also { onResponse(ERROR_INVALID_EMAIL) }
                else true
            else if (!isValidPhoneNumber(userId)) false.also { onResponse(ERROR_INVALID_PHONE) }
            else true

        if (isValid) {
            // The task's callback is empty, so SUCCESSFUL_OPERATION only means the id passed the
            // local checks, not that the server accepted it.
            RegisterTask(getRegistrationType(userId), userId).execute { }
            onResponse(SUCCESSFUL_OPERATION)
        }
    }

    /**
     * Anything that is not a valid email, including every phone number, maps to sms; customLogin
     * uses this to choose between Phone and Email.
     */
    fun getRegistrationType(userId: String): String =
        if (android.util.Patterns.EMAIL_ADDRESS.matcher(userId).matches())
            kw.gov.paci.kuwaitfinderandroid.data.enums.RegistrationType.email.name else
            kw.gov.paci.kuwaitfinderandroid.data.enums.RegistrationType.sms.name

    fun activateWithServer(
        userId: String, activationCode: String, onResponse: (response: Boolean) -> Unit,
    ) {
        // A blank code fails at once without a server call.
        if (activationCode.isBlank()) onResponse(false)
        else ActivateTask(
            userId, activationCode
        ).execute {
            // Only a successful response with a non-null result goes on to token decoding;
            // anything else reports false.
            if (it?.isSuccessful == true && it.result != null) {
                // The generic result is round-tripped through Gson to get the token as a String.
                // Conversion errors are logged and count as a failed activation.
                val customToken = Gson().run {
                    try {  // Handle it since the class type is generic
                        if ("Object" == "Object") {
                            fromJson(
                                toJson(it.result), String::class.java
                            )
                        } else ArrayList<String>().apply {
                            (it.result as ArrayList<*>).forEach { item ->
                                add(fromJson(toJson(item), String::class.java))
                            }
                        }
                    } catch (ex: Exception) {
                        kw.gov.paci.kuwaitfinderandroid.KuwaitFinderApplication.instance.logError(
                            ex
                        )
                        null
                    }
                } as String? ?: return@execute onResponse(false)
                // customLogin completes the activation and reports its own Firebase outcome
                // through the same onResponse.
                customLogin(
                    customToken,
                    userId,
                    onResponse
                )
            } else onResponse(false)
        }
    }

    /**
     * The stored anonymous ID is cleared only when the server reports success with a true result;
     * otherwise it stays stored, and no failure is reported to the caller.
     */
    fun linkAnonymousUser(anonymousId: String) {
        LinkTask(anonymousId).execute {
            if (it?.isSuccessful == true && (it.result as Boolean)) kw.gov.paci.kuwaitfinderandroid.helpers.Storage.storeAnonymousID(
                null
            )
        }
    }

    fun initFirebase() {
        auth = Firebase.auth
        // The lang parameter is taken once per initFirebase call, so a later language change has
        // no effect until initFirebase runs again. Lowercasing with Locale.ENGLISH keeps the value
        // independent of the device locale.
        provider = OAuthProvider.newBuilder("twitter.com").apply {
            addCustomParameter("lang", Storage.getCurrentLanguage().name.lowercase(Locale.ENGLISH))
        }
    }

    /**
     * This lazy initialization lets callers use this method before anything else has called
     * initFirebase.
     */
    fun getCurrentUser(): FirebaseUser? {
        if (!::auth.isInitialized) initFirebase()
        return auth.currentUser
    }

    fun authenticateWithFirebase(
        accountDetails: Any?, type: kw.gov.paci.kuwaitfinderandroid.data.enums.LoginType,
        onResponse: (response: Boolean) -> Unit,
    ) {
        // accountDetails is cast to the SDK type that matches the login type. A null
        // accountDetails, or any other type such as Anonymous, gives a null credential, and the !!
        // below then throws before any sign-in starts.
        val authCredential = when (type) {
            kw.gov.paci.kuwaitfinderandroid.data.enums.LoginType.Google -> accountDetails?.let {
                GoogleAuthProvider.getCredential(
                    (accountDetails as GoogleSignInAccount).idToken, null
                )
            }
            kw.gov.paci.kuwaitfinderandroid.data.enums.LoginType.Facebook -> accountDetails?.let {
                FacebookAuthProvider.getCredential((accountDetails as AccessToken).token)
            }
            kw.gov.paci.kuwaitfinderandroid.data.enums.LoginType.Twitter -> accountDetails?.let {
                val authToken = (accountDetails as TwitterSession).authToken as TwitterAuthToken
                TwitterAuthProvider.getCredential(authToken.token, authToken.secret)
            }
            else -> null
        }

        // getCurrentUser also initializes auth, which the sign-in calls below depend on.
        val currentUser = getCurrentUser()
        // Both branches sign in the same way; only the anonymous branch keeps the guest's id and
        // links it afterwards.
        if (currentUser?.isAnonymous == true)
            auth.signInWithCredential(authCredential!!)
                .addOnCompleteListener {
                    if (it.isSuccessful) {
                        userObserver.postValue(getCurrentUser())
                        // Storage.userId is read before storeUserData runs so that it still holds
                        // the guest's id; !! on the next lines throws if it is null.
                        val anonymousId = kw.gov.paci.kuwaitfinderandroid.helpers.Storage.userId
                        // For Google the email comes from the sign-in account; the other providers
                        // use the Firebase user's email, or an empty string.
                        if (type == kw.gov.paci.kuwaitfinderandroid.data.enums.LoginType.Google)
                            kw.gov.paci.kuwaitfinderandroid.helpers.Storage.storeUserData(
                                getCurrentUser()?.uid,
                                (accountDetails as GoogleSignInAccount).email, type
                            )
                        else kw.gov.paci.kuwaitfinderandroid.helpers.Storage.storeUserData(
                            getCurrentUser()?.uid,
                            getCurrentUser()?.email.orEmpty(), type
                        )
                        kw.gov.paci.kuwaitfinderandroid.helpers.Storage.storeAnonymousID(anonymousId)
                        linkAnonymousUser(anonymousId!!)
                    } else kw.gov.paci.kuwaitfinderandroid.KuwaitFinderApplication.instance.logError(it.exception)
                    // Runs on both success and failure, so the caller always gets exactly one
                    // answer.
                    onResponse(it.isSuccessful)
                }
        else auth.signInWithCredential(authCredential!!)
            .addOnCompleteListener {
                if (it.isSuccessful) {
                    userObserver.postValue(getCurrentUser())
                    if (type == kw.gov.paci.kuwaitfinderandroid.data.enums.LoginType.Google)
                        kw.gov.paci.kuwaitfinderandroid.helpers.Storage.storeUserData(
                            getCurrentUser()?.uid,
                            (accountDetails as GoogleSignInAccount).email, type
                        )
                    else kw.gov.paci.kuwaitfinderandroid.helpers.Storage.storeUserData(
                        getCurrentUser()?.uid, getCurrentUser()?.email.orEmpty(),
                        type
                    )
                } else kw.gov.paci.kuwaitfinderandroid.KuwaitFinderApplication.instance.logError(it.exception)
                onResponse(it.isSuccessful)
            }
    }

    /**
     * Uses auth directly, so initFirebase or getCurrentUser must have run first.
     */
    fun loginAsGuest(onResponse: (response: Boolean) -> Unit) {
        auth.signInAnonymously()
            .addOnCompleteListener {
                if (it.isSuccessful) {
                    userObserver.postValue(getCurrentUser())
                    // The id field receives the Anonymous enum constant's name, since a guest has
                    // no email or phone.
                    kw.gov.paci.kuwaitfinderandroid.helpers.Storage.storeUserData(
                        getCurrentUser()?.uid, kw.gov.paci.kuwaitfinderandroid.data.enums.LoginType.Anonymous.name,
                        kw.gov.paci.kuwaitfinderandroid.data.enums.LoginType.Anonymous
                    )
                } else kw.gov.paci.kuwaitfinderandroid.KuwaitFinderApplication.instance.logError(it.exception)
                onResponse(it.isSuccessful)
            }
    }

    /**
     * Initializing first lets logout work even when nothing else touched auth. Storage is cleared
     * first, then Firebase signs out, and observers get null last.
     */
    fun logout() {
        if (!::auth.isInitialized) initFirebase()
        kw.gov.paci.kuwaitfinderandroid.helpers.Storage.storeUserData(null, null, null)
        auth.signOut()
        userObserver.postValue(null)
    }

    fun authViaTwitter(activity: Activity, onResponse: (response: Boolean) -> Unit) {
        // Firebase returns a pending result while an earlier provider sign-in flow is still
        // running, for example after the activity was recreated. Listening to it avoids starting a
        // second browser flow. The four branches cover anonymous or not, and pending or not. auth
        // is read here before getCurrentUser, so it must already be initialized.
        val pendingResultTask: Task<AuthResult>? = auth.pendingAuthResult
        val currentUser = getCurrentUser()
        if (currentUser?.isAnonymous == true)
            if (pendingResultTask != null)
                pendingResultTask
                    .addOnSuccessListener {
                        userObserver.postValue(getCurrentUser())
                        // As with the other credentials, the guest's id is captured before
                        // storeUserData, then stored as the anonymous ID and linked.
                        val anonymousId = kw.gov.paci.kuwaitfinderandroid.helpers.Storage.userId
                        kw.gov.paci.kuwaitfinderandroid.helpers.Storage.storeUserData(
                            getCurrentUser()?.uid,
                            getCurrentUser()?.email.orEmpty(), kw.gov.paci.kuwaitfinderandroid.data.enums.LoginType.Twitter
                        )
                        kw.gov.paci.kuwaitfinderandroid.helpers.Storage.storeAnonymousID(anonymousId)
                        linkAnonymousUser(anonymousId!!)
                        onResponse(true)
                    }.addOnFailureListener {
                        kw.gov.paci.kuwaitfinderandroid.KuwaitFinderApplication.instance.logError(
                            it
                        )
                        onResponse(false)
                    }
            else
                auth.startActivityForSignInWithProvider(activity, provider.build())
                    .addOnSuccessListener {
                        // This is the same success handling as the pending-result branch, but for
                        // a newly started provider sign-in.
                        userObserver.postValue(getCurrentUser())
                        val anonymousId = kw.gov.paci.kuwaitfinderandroid.helpers.Storage.userId
                        kw.gov.paci.kuwaitfinderandroid.helpers.Storage.storeUserData(
                            getCurrentUser()?.uid, getCurrentUser()?.email.orEmpty(),
                            kw.gov.paci.kuwaitfinderandroid.data.enums.LoginType.Twitter
                        )
                        kw.gov.paci.kuwaitfinderandroid.helpers.Storage.storeAnonymousID(anonymousId)
                        linkAnonymousUser(anonymousId!!)
                        onResponse(true)
                    }.addOnFailureListener {
                        kw.gov.paci.kuwaitfinderandroid.KuwaitFinderApplication.instance.logError(
                            it
                        )
                        onResponse(false)
                    }
        else
            if (pendingResultTask != null) pendingResultTask.addOnSuccessListener {
                // For a user who is not anonymous, only the new user data is stored, and no
                // linking happens.
                userObserver.postValue(getCurrentUser())
                kw.gov.paci.kuwaitfinderandroid.helpers.Storage.storeUserData(
                    getCurrentUser()?.uid, getCurrentUser()?.email.orEmpty(),
                    kw.gov.paci.kuwaitfinderandroid.data.enums.LoginType.Twitter
                )
                onResponse(true)
            }.addOnFailureListener {
                kw.gov.paci.kuwaitfinderandroid.KuwaitFinderApplication.instance.logError(
                    it
                )
                onResponse(false)
            }
            else
                auth.startActivityForSignInWithProvider(activity, provider.build())
                    .addOnSuccessListener {
                        userObserver.postValue(getCurrentUser())
                        kw.gov.paci.kuwaitfinderandroid.helpers.Storage.storeUserData(
                            getCurrentUser()?.uid, getCurrentUser()?.email.orEmpty(),
                            kw.gov.paci.kuwaitfinderandroid.data.enums.LoginType.Twitter
                        )
                        onResponse(true)
                    }.addOnFailureListener {
                        kw.gov.paci.kuwaitfinderandroid.KuwaitFinderApplication.instance.logError(
                            it
                        )
                        onResponse(false)
                    }
    }

    /**
     * The id itself, whether an email or a phone number, is stored as the user's identifier, with
     * Phone or Email chosen from getRegistrationType.
     */
    fun customLogin(
        customToken: String, userId: String, onResponse: (response: Boolean) -> Unit,
    ) {
        val currentUser = getCurrentUser()
        if (currentUser?.isAnonymous == true)
            auth.signInWithCustomToken(customToken)
                .addOnCompleteListener {
                    if (it.isSuccessful) {
                        userObserver.postValue(getCurrentUser())
                        val storageUser = getCurrentUser()
                        val loginType =
                            if (getRegistrationType(userId) == kw.gov.paci.kuwaitfinderandroid.data.enums.RegistrationType.sms.name)
                                kw.gov.paci.kuwaitfinderandroid.data.enums.LoginType.Phone else
                                kw.gov.paci.kuwaitfinderandroid.data.enums.LoginType.Email
                        // The guest's id is read before storeUserData overwrites the stored user
                        // data; !! on the link call throws if it is null.
                        val anonymousId = kw.gov.paci.kuwaitfinderandroid.helpers.Storage.userId
                        kw.gov.paci.kuwaitfinderandroid.helpers.Storage.storeUserData(
                            storageUser?.uid, userId, loginType
                        )
                        linkAnonymousUser(anonymousId!!)
                    } else kw.gov.paci.kuwaitfinderandroid.KuwaitFinderApplication.instance.logError(
                        it.exception
                    )
                    onResponse(it.isSuccessful)
                }
        else auth.signInWithCustomToken(customToken)
            .addOnCompleteListener {
                if (it.isSuccessful) {
                    userObserver.postValue(getCurrentUser())
                    val storageUser = getCurrentUser()
                    val loginType =
                        if (getRegistrationType(userId) == kw.gov.paci.kuwaitfinderandroid.data.enums.RegistrationType.sms.name)
                            kw.gov.paci.kuwaitfinderandroid.data.enums.LoginType.Phone else
                            kw.gov.paci.kuwaitfinderandroid.data.enums.LoginType.Email
                    kw.gov.paci.kuwaitfinderandroid.helpers.Storage.storeUserData(
                        storageUser?.uid, userId, loginType
                    )
                } else kw.gov.paci.kuwaitfinderandroid.KuwaitFinderApplication.instance.logError(
                    it.exception
                )
                onResponse(it.isSuccessful)
            }
    }

    /**
     * Falls back in this order: the stored username, then the Firebase display name, then
     * Storage.userId (only while a Firebase user exists), and finally an empty string. For
     * example, with no stored name, an empty display name and a signed-in user, the result is
     * Storage.userId.
     */
    val username: String get() =
        kw.gov.paci.kuwaitfinderandroid.helpers.Storage.username.takeUnless { it.isNullOrEmpty() }
            ?: getCurrentUser()?.displayName.takeUnless { it.isNullOrEmpty() }
            ?: getCurrentUser()?.let { kw.gov.paci.kuwaitfinderandroid.helpers.Storage.userId }.orEmpty()

}
