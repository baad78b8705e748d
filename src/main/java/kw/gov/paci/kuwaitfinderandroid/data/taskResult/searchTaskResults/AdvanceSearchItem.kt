package kw.gov.paci.kuwaitfinderandroid.data.taskResult.searchTaskResults

import com.google.gson.annotations.SerializedName

/** Advance search item */
open class AdvanceSearchItem(@SerializedName("GovernorateArabic") val governorateArabic: String? = null, @SerializedName("GovernorateEnglish") val governorateEnglish: String? = null,
  @SerializedName("NeighborhoodArabic") val neighborhoodArabic: String? = null, @SerializedName("NeighborhoodEnglish") val neighborhoodEnglish: String? = null,
  @SerializedName("BlockArabic") val blockArabic: String? = null, @SerializedName("BlockEnglish") val blockEnglish: String? = null,
  @SerializedName("StreetArabic") val streetArabic: String? = null, @SerializedName("StreetEnglish") val streetEnglish: String? = null,
  @SerializedName("ParcelArabic") val parcelArabic: String? = null, @SerializedName("ParcelEnglish") val parcelEnglish: String? = null,
  @SerializedName("HouseArabic") val houseArabic: String? = null, @SerializedName("HouseEnglish") val houseEnglish: String? = null,
  @SerializedName("CivilID") val civilID: Long? = null) : BaseSearchItem()
