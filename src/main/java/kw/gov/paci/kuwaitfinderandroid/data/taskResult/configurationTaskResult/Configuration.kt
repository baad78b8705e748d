/*
 * Models the app configuration as one tree of nested settings: version flags, search settings,
 * logging parameters, map layers, navigation credentials and providers, street view, miscellaneous
 * links and notification topics. Each section is an inner class, so every instance keeps a
 * reference to its enclosing object and can only be created through one. The only derived value is
 * isTrafficEnabled, which reads the layer stored under the TRAFFIC key.
 */
package kw.gov.paci.kuwaitfinderandroid.data.taskResult.configurationTaskResult

import com.google.gson.annotations.SerializedName
import kw.gov.paci.kuwaitfinderandroid.data.MapExtent

/**
 * The configuration JSON names are PascalCase; @SerializedName maps each of them to its property.
 * Every section is nullable, so callers must handle a missing block.
 */
class Configuration(
    @SerializedName("Version") val version: VersionData?,
    @SerializedName("Search") val search: SearchData?,
    @SerializedName("Logging") val logging: LoggingData?,
    @SerializedName("Mapping") val mapping: MappingData?,
    @SerializedName("Navigation") val navigation: NavigationData?,
    @SerializedName("StreetView") val streetView: StreetViewData?,
    @SerializedName("Miscellaneous") val miscellaneous: MiscellaneousData?,
    @SerializedName("Notifications") val notifications: NotificationData?
) {
    companion object {
        const val DIGITAL_MAP_ARABIC = "DigitalMapArabic"
        const val DIGITAL_MAP_ENGLISH = "DigitalMapEnglish"
        const val SATELLITE_MAP_ENGLISH = "SatelliteMapEnglish"
        const val SATELLITE_MAP_ARABIC = "SatelliteMapArabic"
        /**
         * Key under which isTrafficEnabled looks up the traffic layer in mapping.layers.
         */
        const val TRAFFIC = "Traffic"

        const val TILED_MAP = "Tiled"
        const val VECTOR_MAP = "VectorTiled"

        const val AUTH_TYPE_TOKEN = "Token"
        const val AUTH_TYPE_PASSWORD = "UsernamePassword"

        const val ANDROID = "Android"
        const val IOS = "iOS"
    }

    /**
     * Any missing link gives false: no mapping block, no layers map, no Traffic key or a null
     * entry under it. A present layer returns its own enabled flag, whose constructor default is
     * true.
     */
    val isTrafficEnabled: Boolean get() {
        return mapping?.layers?.get(TRAFFIC)?.enabled?: false
    }

    /**
     * Layers maps a name to a nullable Layer, so a present key can still yield null; both scales
     * default to 0.0.
     */
    inner class MappingData(
        val ESRILicenseKey: String = "",
        @SerializedName("MapMinimumScale") val mapMinimumScale: Double = 0.0,
        @SerializedName("MapMaximumScale") val mapMaximumScale: Double = 0.0,
        @SerializedName("DefaultMapExtent") val defaultMapExtent: MapExtent?,
        @SerializedName("Layers") val layers: HashMap<String, Layer?>?
    ) {
        /**
         * Holds a URL, an authentication type with username, password and token fields, a map type
         * and an enabled flag; labels nests another Layer of the same shape, so layers can chain
         * one level per link.
         */
        inner class Layer(
            val URL: String = "",
            @SerializedName("AuthenticationType") val authenticationType: String = "",
            @SerializedName("Username") val username: String = "",
            @SerializedName("Password") val password: String = "",
            @SerializedName("Token") val token: String = "",
            @SerializedName("MapType") val mapType: String = "",
            @SerializedName("Enabled") val enabled: Boolean = true,
            @SerializedName("Labels") val labels: Layer?
        )
    }

    /**
     * safetySpotsEnabled defaults to true, unlike the provider flags in NavigationByData.
     */
    inner class NavigationData(
        @SerializedName("Credentials") val credentials: CredentialsData?,
        @SerializedName("WarningDisclaimer") val warningDisclaimer: WarningDisclaimerData?,
        @SerializedName("NavigationBy") val navigationBy: NavigationByData?,
        @SerializedName("SafetySpotsEnabled") val safetySpotsEnabled: Boolean = true
    ) {
        inner class CredentialsData(
            @SerializedName("AppID") val appID: String? = "",
            @SerializedName("AppCode") val appCode: String? = "",
            @SerializedName("LicenseKey") val licenseKey: String? = ""
        )

        /**
         * Independent flags, one per navigation provider, each false by default; nothing here
         * stops several from being true at once.
         */
        inner class NavigationByData(
            @SerializedName("HereMaps") val hereMaps: Boolean = false,
            @SerializedName("GoogleMaps") val googleMaps: Boolean = false,
            @SerializedName("EsriNavigator") val esriNavigator: Boolean = false
        )

        inner class WarningDisclaimerData(@SerializedName("Arabic") val arabic: String? = "", @SerializedName("English") val english: String? = "")
    }

    inner class NotificationData(
        @SerializedName("Topics") val topics: Array<Topic>?
    ) {
        /**
         * One notification topic with an Arabic and English name and description;
         * defaultSubscription is a nullable Boolean whose constructor default is false.
         */
        inner class Topic(
            @SerializedName("Topic") val topic: String? = "",
            @SerializedName("NameArabic") val nameArabic: String? = "",
            @SerializedName("DescriptionArabic") val descriptionArabic: String? = "",
            @SerializedName("NameEnglish") val nameEnglish: String? = "",
            @SerializedName("DescriptionEnglish") val descriptionEnglish: String? = "",
            @SerializedName("DefaultSubscription") val defaultSubscription: Boolean? = false
        )
    }

    inner class StreetViewData(@SerializedName("Enabled") val enabled: Boolean = false, val URL: String = "")

    /**
     * pageSize is the only mutable property in the whole configuration tree, so it can be changed
     * after parsing; its constructor default is 20.
     */
    inner class SearchData(
        @SerializedName("Placeholder") val placeholder: PlaceholderData?,
        @SerializedName("PageSize") var pageSize: Int = 20
    ) {
        inner class PlaceholderData(
            @SerializedName("Arabic") val arabic: String? = "",
            @SerializedName("English") val english: String? = ""
        )
    }

    /**
     * Unlike the other sections, socialMedia is declared non-null, and the four URL strings
     * default to empty.
     */
    inner class MiscellaneousData(
        @SerializedName("StoreURL") val storeURL: HashMap<String, String>?,
        @SerializedName("CopyRights") val copyRights: CopyRightsData?,
        @SerializedName("SocialMedia") val socialMedia: SocialMediaData,
        @SerializedName("HelpURL") val helpURL: String = "",
        @SerializedName("AboutURL") val aboutURL: String = "",
        @SerializedName("TermsURL") val termsURL: String = "",
        @SerializedName("PrivacyPolicyURL") val privacyPolicyURL: String = ""
    ) {
        inner class CopyRightsData(@SerializedName("Arabic") val arabic: String = "", @SerializedName("English") val english: String = "")
        inner class SocialMediaData(
            @SerializedName("Facebook") val facebook: String = "",
            @SerializedName("Twitter") val twitter: String = "",
            @SerializedName("Instagram") val instagram: String = ""
        )
    }

    /**
     * Background and foreground each get their own LoggingParams; when built without arguments,
     * locationAccuracy is 100 and distanceFilter is 50.
     */
    inner class LoggingData(
        @SerializedName("Background") val background: LoggingParams?,
        @SerializedName("Foreground") val foreground: LoggingParams?
    ) {
        inner class LoggingParams(
            @SerializedName("LocationAccuracy") val locationAccuracy: Int? = 100,
            @SerializedName("DistanceFilter") val distanceFilter: Int? = 50
        )
    }

    /**
     * Both enabled and isUnderMaintenance default to false when omitted from the constructor call.
     */
    inner class VersionData(
        @SerializedName("Enabled") val enabled: Boolean = false,
        @SerializedName("IsUnderMaintenance") val isUnderMaintenance: Boolean = false
    )
}
