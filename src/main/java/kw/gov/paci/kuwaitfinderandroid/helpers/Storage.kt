/*
 * Persists the app's settings, user identity, notification token and downloaded configuration in
 * the default SharedPreferences, exposing each through a property or a getter/setter pair on a
 * singleton. Most values are read straight from preferences on each access, with a fixed default
 * when the key is absent. The two configuration objects are instead kept in memory after their
 * first read and converted to and from JSON with Gson. storeUserData links identity to the device
 * token: it saves the user, resends the token to the server, and marks it as sent once the server
 * confirms.
 */
package kw.gov.paci.kuwaitfinderandroid.helpers

import android.content.SharedPreferences

import androidx.preference.PreferenceManager

import com.google.gson.Gson

import java.text.SimpleDateFormat
import java.util.HashMap
import java.util.Locale
import java.util.TimeZone

import kw.gov.paci.kuwaitfinderandroid.KuwaitFinderApplication
import kw.gov.paci.kuwaitfinderandroid.communication.tasks.device.UpdateDeviceInfoTask
import kw.gov.paci.kuwaitfinderandroid.data.AndroidRemoteConfig
import kw.gov.paci.kuwaitfinderandroid.data.enums.AppTheme
import kw.gov.paci.kuwaitfinderandroid.data.enums.Language
import kw.gov.paci.kuwaitfinderandroid.data.enums.LayerType
import kw.gov.paci.kuwaitfinderandroid.data.enums.LoginType
import kw.gov.paci.kuwaitfinderandroid.data.taskResult.configurationTaskResult.Configuration

object Storage {

    /**
     * These strings are the names under which values already live on users' devices; changing one
     * leaves the old value unreachable and the setting falls back to its default.
     */
    private const val KEY_NOTIFICATION_TOKEN = "KeyNotificationToken"
    private const val KEY_USER_ID = "KeyUserId"
    private const val KEY_USERNAME = "KeyUsername"
    private const val KEY_USER_LOGIN_TYPE = "KeyUserLoginType"

    private const val KEY_ANONYMOUS_ID = "KeyAnonymousId"

    private const val keyLanguage = "keyLanguage"
    private const val keyFirstRun = "keyFirstRun"
    private const val keyFreshKF3Update = "keyFreshKF3Update"
    private const val keyServerURL = "keyServerURL"
    private const val keyLoggingURL = "keyLoggingURL"
    private const val KEY_TRAFFIC_SELECTION = "KeyTrafficSelection"
    private const val KEY_SELECTED_LAYER = "KeySelectedLayer"
    private const val KEY_CONFIG = "keyConfig"
    private const val KEY_REMOTE_CONFIG = "KeyRemoteConfig"
    private const val keyNotificationsTopics = "keyNotificationsTopics"
    private const val keyNavigationMute = "keyNavigationMute"
    private const val keyEnglishVoiceInstalled = "keyEnglishVoiceInstalled"
    private const val keyArabicVoiceInstalled = "keyArabicVoiceInstalled"
    private const val keyExtrudingBuildings = "keyExtrudingBuildings"
    private const val Key3DLandmarks = "Key3DLandmarks"
    private const val keySafetyCameras = "keySafetyCameras"
    private const val keyAvoidHighway = "keyAvoidHighway"
    private const val keyAvoidDirtRoads = "keyAvoidDirtRoads"
    private const val keyAvoidTunnels = "keyAvoidTunnels"
    private const val keySpeedWarning = "keySpeedWarning"
    private const val keySpeedDisplay = "keySpeedDisplay"
    private const val KeySafetyCameraWarning = "KeySafetyCameraWarning"
    private const val KeySafetyCameraFab = "KeySafetyCameraFab"
    private const val keyHereTrafficLayer = "keyHereTrafficLayer"
    private const val keyNavigationDisclaimer = "keyNavigationDisclaimer"
    private const val keyAppTheme = "keyAppTheme"

    private const val keyHereInit = "keyHereInit"

    private const val KEY_DESTINATION_REACHED = "KeyDestinationReached"
    private const val KEY_RESULTS_DISPLAY_MAP = "KeyResultsDisplayMap"


    /**
     * Every member reads and writes this one default preferences file of the application context,
     * so clearStorage wipes all keys below at once. Writes use apply(), which updates the
     * in-memory copy at once and writes to disk in the background.
     */
    private val preferences: SharedPreferences =
        PreferenceManager.getDefaultSharedPreferences(KuwaitFinderApplication.instance.applicationContext)

    /**
     * Parses and formats server timestamps as seconds precision with a numeric zone offset, always
     * in the Asia/Kuwait zone whatever the device zone is.
     */
    val serverDateFormat: SimpleDateFormat =
        SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ", Locale.ENGLISH).apply {
            timeZone = TimeZone.getTimeZone("Asia/Kuwait")
        }

    private val gson: Gson = Gson()

    // region config
    var config: Configuration? = null
        set(value) {
            // The field is updated before the write, so a failed serialization still leaves the
            // new value in memory for this process.
            field = value
            try {
                preferences.edit().putString(KEY_CONFIG, gson.toJson(value)).apply()
            } catch (ex: Exception) {
                KuwaitFinderApplication.instance.logError(ex)
            }

        }
        get() {
            // Preferences are only consulted while the cached field is null; once loaded, later
            // reads never touch disk. A missing key gives a null string, which Gson turns into
            // null, so the field stays null and the next read tries again.
            if (field == null) {
                try {
                    field = gson.fromJson(
                        preferences.getString(KEY_CONFIG, null),
                        Configuration::class.java
                    )
                } catch (ex: Exception) {
                    KuwaitFinderApplication.instance.logError(ex)
                }

            }
            return field
        }

    // Loaded lazily from the stored JSON; the setter only keeps it in memory
    var remoteConfig: AndroidRemoteConfig? = null
        set(value) {
            field = value
        }
        get() {
            // Same lazy read as config, but nothing here writes this key; storeRemoteConfig
            // updates only the stored JSON, so a value already cached is returned until the
            // property is assigned.
            if (field == null) {
                try {
                    field = gson.fromJson(
                        preferences.getString(KEY_REMOTE_CONFIG, null),
                        AndroidRemoteConfig::class.java
                    )
                } catch (ex: Exception) {
                    KuwaitFinderApplication.instance.logError(ex)
                }

            }
            return field
        }

    fun storeRemoteConfig(config: String?) {
        // A null argument is stored as an empty string rather than removing the key.
        preferences.edit().putString(KEY_REMOTE_CONFIG, config.orEmpty()).apply()
    }

    /**
     * Always reads and parses the stored JSON, bypassing the cached config field; a parse failure
     * is logged and gives null.
     */
    fun getConfigFromDisk(): Configuration? {
        var configuration: Configuration?
        try {
            configuration = gson.fromJson<Configuration>(
                preferences.getString(KEY_CONFIG, null),
                Configuration::class.java
            )
        } catch (ex: Exception) {
            KuwaitFinderApplication.instance.logError(ex)
            configuration = null
        }

        return configuration
    }
    // endregion

    fun storeUserData(userID: String?, name: String?, userLoginType: LoginType?) {
        // Each value gets its own edit; a null userID removes the key, so hasLoggedInUser then
        // returns false.
        preferences.edit().putString(KEY_USER_ID, userID).apply()
        preferences.edit().putString(KEY_USERNAME, name).apply()
        preferences.edit().putString(KEY_USER_LOGIN_TYPE, userLoginType?.name).apply()

        // removeSurrounding strips the marker only when both ends carry it: a stored "###abc###"
        // becomes "abc" and is sent again, while "abc" stays as it is. Saving the stripped value
        // means the token counts as unsent until the server confirms.
        deviceToken = deviceToken.removeSurrounding("###")
        val sentToken = deviceToken

        // A token wrapped in "###" marks it as already sent to the server
        UpdateDeviceInfoTask(sentToken).execute {
            // The callback runs after the request completes, so deviceToken may have changed since
            // it was sent; the check below relies on that.
            if (it?.isSuccessful == true) {
                var result: Boolean? = null
                try {
                    val gson = Gson()
                    // The result is serialized and parsed back to coerce it into a Boolean; a
                    // result that is not a boolean throws, is logged, and leaves result null, so
                    // the token stays unmarked.
                    result = gson.fromJson(
                        gson.toJson(it?.result), Boolean::class.java
                    )
                } catch (ex: Exception) {
                    KuwaitFinderApplication.instance.logError(ex)
                }

                // Only the token that was sent is marked, and only while it is still the stored
                // one: a token that changed meanwhile has not been sent, or is already marked.
                if (result == true && deviceToken == sentToken) {
                    deviceToken = "###$sentToken###"
                }
            }
        }
    }

    /**
     * True only for a stored, non-empty user id; both a missing key and an empty string count as
     * logged out.
     */
    fun hasLoggedInUser(): Boolean {
        val id = userId
        return id != null && id.isNotEmpty()
    }

    val userId: String? get() {
        return preferences.getString(KEY_USER_ID, null)
    }

    val username: String? get() {
        return preferences.getString(KEY_USERNAME, null)
    }

    val userLoginType: String? get() {
        return preferences.getString(KEY_USER_LOGIN_TYPE, null)
    }

    fun storeAnonymousID(id: String?) {
        preferences.edit().putString(KEY_ANONYMOUS_ID, id).apply()
    }

    val anonymousID: String? get() {
        return preferences.getString(KEY_ANONYMOUS_ID, null)
    }

    fun saveFirstRun() {
        preferences.edit().putBoolean(keyFirstRun, false).apply()
    }

    /**
     * True until saveFirstRun has been called once; nothing here sets it back to true except
     * clearStorage.
     */
    val firstRun: Boolean get() {
        return preferences.getBoolean(keyFirstRun, true)
    }

    var isFreshKF3Update: Boolean
        set(fresh) {
            preferences.edit().putBoolean(keyFreshKF3Update, fresh).apply()
        }
        get() {
            // Defaults to true, so a device with no stored value is treated as freshly updated
            // until false is written.
            return preferences.getBoolean(keyFreshKF3Update, true)
        }

    var serverURL: String
        set(url) {
            preferences.edit().putString(keyServerURL, url).apply()
        }
        get() {
            // Never null: a missing key gives an empty string.
            return preferences.getString(keyServerURL, "").orEmpty()
        }

    var loggingURL: String
        set(url) {
            preferences.edit().putString(keyLoggingURL, url).apply()
        }
        get() {
            return preferences.getString(keyLoggingURL, "").orEmpty()
        }

    fun isArabic(): Boolean {
        return getCurrentLanguage() == Language.Arabic
    }

    /**
     * Any stored value other than English, compared without case, yields Arabic; with no stored
     * value the default makes it English. isLanguageChosen is the only way to tell that default
     * apart from an explicit choice.
     */
    fun getCurrentLanguage(): Language {
        return if (preferences.getString(keyLanguage, Language.English.toString())
                .equals(Language.English.toString(), ignoreCase = true)
        ) Language.English else Language.Arabic
    }

    fun saveLanguage(lang: Language) {
        preferences.edit().putString(keyLanguage, lang.toString()).apply()
    }

    fun isLanguageChosen(): Boolean {
        // Checks for the key itself, so the English default of getCurrentLanguage does not count
        // as a choice.
        return preferences.getString(keyLanguage, null) != null
    }

    var isTrafficSelected: Boolean
        set(shown) {
            preferences.edit().putBoolean(KEY_TRAFFIC_SELECTION, shown).apply()
        }
        get() {
            return preferences.getBoolean(KEY_TRAFFIC_SELECTION, false)
        }

    fun setSelectedLayer(type: String) {
        preferences.edit().putString(KEY_SELECTED_LAYER, type).apply()
    }

    fun getSelectedLayer(): String {
        // Stored as a free string; with no saved layer the Digital layer name is returned.
        return preferences.getString(KEY_SELECTED_LAYER, LayerType.Digital.name)
            ?: LayerType.Digital.name
    }

    /**
     * Holds the push token, wrapped in "###" once the server has accepted it; callers wanting the
     * raw token must strip that marker.
     */
    var deviceToken: String
        get() {
            return preferences.getString(KEY_NOTIFICATION_TOKEN, "").orEmpty()
        }
        set(deviceToken) {
            preferences.edit().putString(KEY_NOTIFICATION_TOKEN, deviceToken).apply()
        }

    /**
     * The whole map replaces the stored JSON; there is no per-topic update.
     */
    fun updateNotificationTopics(topicsMap: HashMap<String, Boolean>) {
        preferences.edit().putString(keyNotificationsTopics, gson.toJson(topicsMap)).apply()
    }

    /**
     * Parses a fresh map on each access, so changes to the returned map are lost unless passed
     * back to updateNotificationTopics. With nothing stored, "{}" gives an empty map.
     */
    val notificationTopics: HashMap<String, Boolean> get() {
        return gson.fromJson(
            preferences.getString(keyNotificationsTopics, "{}"), HashMap<String, Boolean>()::class.java
        )
    }

    var isVoiceInstructionMuted: Boolean
        set(isMute) {
            preferences.edit().putBoolean(keyNavigationMute, isMute).apply()
        }
        get() {
            return preferences.getBoolean(keyNavigationMute, false)
        }

    fun setArabicVoiceInstalled(isInstalled: Boolean) {
        preferences.edit().putBoolean(keyArabicVoiceInstalled, isInstalled).apply()
    }

    fun isArabicVoiceInstalled(): Boolean {
        return preferences.getBoolean(keyArabicVoiceInstalled, false)
    }


    fun setEnglishVoiceInstalled(isInstalled: Boolean) {
        preferences.edit().putBoolean(keyEnglishVoiceInstalled, isInstalled).apply()
    }

    fun isEnglishVoiceInstalled(): Boolean {
        return preferences.getBoolean(keyEnglishVoiceInstalled, false)
    }

    var isExtrudedBuildingsEnabled: Boolean
        set(isEnabled) {
            preferences.edit().putBoolean(keyExtrudingBuildings, isEnabled).apply()
        }
        get() {
            return preferences.getBoolean(keyExtrudingBuildings, true)
        }

    var is3DLandmarksEnabled: Boolean
        set(isShown) {
            preferences.edit().putBoolean(Key3DLandmarks, isShown).apply()
        }
        get() {
            return preferences.getBoolean(Key3DLandmarks, true)
        }

    var isSafetyCamerasVisible: Boolean
        set(isShown) {
            preferences.edit().putBoolean(keySafetyCameras, isShown).apply()
        }
        get() {
            return preferences.getBoolean(keySafetyCameras, true)
        }

    fun setAvoidHighways(isAvoided: Boolean) {
        preferences.edit().putBoolean(keyAvoidHighway, isAvoided).apply()
    }

    fun isAvoidHighways(): Boolean {
        return preferences.getBoolean(keyAvoidHighway, false)
    }

    fun setAvoidDirtRoads(isAvoided: Boolean) {
        preferences.edit().putBoolean(keyAvoidDirtRoads, isAvoided).apply()
    }

    /**
     * Unlike the other route options, avoiding dirt roads is on by default.
     */
    fun isAvoidDirtRoads(): Boolean {
        return preferences.getBoolean(keyAvoidDirtRoads, true)
    }

    fun setAvoidTunnels(isAvoided: Boolean) {
        preferences.edit().putBoolean(keyAvoidTunnels, isAvoided).apply()
    }

    fun isAvoidTunnels(): Boolean {
        return preferences.getBoolean(keyAvoidTunnels, false)
    }

    var isSpeedWarningEnabled: Boolean
        set(isShown) {
            preferences.edit().putBoolean(keySpeedWarning, isShown).apply()
        }
        get() {
            return preferences.getBoolean(keySpeedWarning, true)
        }

    fun setSpeedDisplayVisible(isShown: Boolean) {
        preferences.edit().putBoolean(keySpeedDisplay, isShown).apply()
    }

    fun isSpeedDisplayVisible(): Boolean {
        return preferences.getBoolean(keySpeedDisplay, true)
    }

    fun setSafetyCameraWarningEnabled(isShown: Boolean) {
        preferences.edit().putBoolean(KeySafetyCameraWarning, isShown).apply()
    }

    fun isSafetyCameraWarningEnabled(): Boolean {
        return preferences.getBoolean(KeySafetyCameraWarning, true)
    }

    fun setSafetyCameraViewVisible(isShown: Boolean) {
        preferences.edit().putBoolean(KeySafetyCameraFab, isShown).apply()
    }

    fun isSafetyCameraViewVisible(): Boolean {
        return preferences.getBoolean(KeySafetyCameraFab, true)
    }

    var isHereTrafficLayerVisible: Boolean
        set(isShown) {
            preferences.edit().putBoolean(keyHereTrafficLayer, isShown).apply()
        }
        get() {
            return preferences.getBoolean(keyHereTrafficLayer, true)
        }

    fun setDisclaimerApproved(isApproved: Boolean) {
        preferences.edit().putBoolean(keyNavigationDisclaimer, isApproved).apply()
    }

    fun isDisclaimerApproved(): Boolean {
        return preferences.getBoolean(keyNavigationDisclaimer, false)
    }

    var appTheme: String
        set(theme) {
            preferences.edit().putString(keyAppTheme, theme).apply()
        }
        get() {
            // Falls back to AUTO both when the key is missing and when a null was stored.
            return preferences.getString(keyAppTheme, AppTheme.AUTO.name) ?: AppTheme.AUTO.name
        }

    var isHereInit: Boolean
        get() {
            return preferences.getBoolean(keyHereInit, false)
        }
        set(isInitialized) {
            preferences.edit().putBoolean(keyHereInit, isInitialized).apply()
        }

    fun setDestinationReached(reached: Boolean) {
        preferences.edit().putBoolean(KEY_DESTINATION_REACHED, reached).apply()
    }

    val isDestinationReached: Boolean get() {
        return preferences.getBoolean(KEY_DESTINATION_REACHED, false)
    }

    fun setResultsDisplayOnMap(isMapView: Boolean) {
        preferences.edit().putBoolean(KEY_RESULTS_DISPLAY_MAP, isMapView).apply()
    }

    fun isResultsDisplayOnMap(): Boolean {
        return preferences.getBoolean(KEY_RESULTS_DISPLAY_MAP, true)
    }

    /**
     * Removes every key in the shared file, including user, token and configuration JSON; the
     * config and remoteConfig fields already in memory are not reset and keep returning their
     * cached values in this process.
     */
    fun clearStorage() {
        preferences.edit().clear().apply()
    }
}
