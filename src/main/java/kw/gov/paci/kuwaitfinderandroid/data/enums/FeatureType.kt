/*
 * Pairs each feature kind with a readable string in value. Most strings put spaces between words,
 * as "Saved Parking" does, but GEO_EVENT maps to "GeoEvent" with no space.
 */
package kw.gov.paci.kuwaitfinderandroid.data.enums

enum class FeatureType (val value: String) {
    HISTORY("History"),
    FAVORITE("Favorite"),
    WORK("Work"),
    HOME("Home"),
    SAVED_PARKING("Saved Parking"),
    CATEGORY("Category"),
    GOVERNORATE("Governorate"),
    NEIGHBORHOOD("Neighborhood"),
    BLOCK("Block"),
    PARCEL("Parcel"),
    UNIT("Unit"),
    GENERIC("Generic"),
    LANDMARK("Landmark"),
    GENERIC_STREET("Generic Street"),
    STREET("Street"),
    GEO_EVENT("GeoEvent"),
    FUNERAL("Funeral")
}
