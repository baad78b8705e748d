package kw.gov.paci.kuwaitfinderandroid.data.taskResult.searchTaskResults

import com.google.gson.annotations.SerializedName

/** Abstract search result item in searched list. */
abstract class BaseSearchItem(val ID: String? = null,
  @SerializedName("ResultSource") val resultSource: String? = null,
  @SerializedName("FeatureType") val featureType: String? = null,
  @SerializedName("TitleArabic") var titleArabic: String? = null, @SerializedName("TitleEnglish") var titleEnglish: String? = null,
  @SerializedName("DetailsArabic") val detailsArabic: String? = null, @SerializedName("DetailsEnglish") val detailsEnglish: String? = null,
  @SerializedName("X") val x: Double = -1.0, @SerializedName("Y") val y: Double = -1.0, @SerializedName("Distance") val distance: Double = -1.0)
