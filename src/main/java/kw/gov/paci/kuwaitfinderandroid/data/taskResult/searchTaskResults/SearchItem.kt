/*
 * Holds one search result as Gson reads it from JSON, with each level from governorate down to
 * house stored as an Arabic and English pair. Every property is nullable and defaults to null, so
 * a key missing from the response leaves that property null instead of failing.
 */
package kw.gov.paci.kuwaitfinderandroid.data.taskResult.searchTaskResults

import com.google.gson.annotations.SerializedName

/**
 * Open so subtypes can extend it; Unit has a single language, SubTypeCode sits beside the sub-type
 * names, and CivilID is read as a Long.
 */
open class SearchItem(
    @SerializedName("GovernorateArabic") val governorateArabic: String? = null,
    @SerializedName("GovernorateEnglish") val governorateEnglish: String? = null,

    @SerializedName("NeighborhoodArabic") val neighborhoodArabic: String? = null,
    @SerializedName("NeighborhoodEnglish") val neighborhoodEnglish: String? = null,

    @SerializedName("BlockArabic") val blockArabic: String? = null,
    @SerializedName("BlockEnglish") val blockEnglish: String? = null,

    @SerializedName("StreetArabic") val streetArabic: String? = null,
    @SerializedName("StreetEnglish") val streetEnglish: String? = null,

    @SerializedName("LandmarkArabic") val landmarkArabic: String? = null,
    @SerializedName("LandmarkEnglish") val landmarkEnglish: String? = null,

    @SerializedName("TypeArabic") val typeArabic: String? = null,
    @SerializedName("TypeEnglish") val typeEnglish: String? = null,

    @SerializedName("SubTypeArabic") val subTypeArabic: String? = null,
    @SerializedName("SubTypeEnglish") val subTypeEnglish: String? = null,
    @SerializedName("SubTypeCode") val subTypeCode: String? = null,

    @SerializedName("ParcelArabic") val parcelArabic: String? = null,
    @SerializedName("ParcelEnglish") val parcelEnglish: String? = null,

    @SerializedName("HouseArabic") val houseArabic: String? = null,
    @SerializedName("HouseEnglish") val houseEnglish: String? = null,

    @SerializedName("Unit") val unit: String? = null,

    @SerializedName("CivilID") val civilID: Long? = null,
) : BaseSearchItem() {
}
