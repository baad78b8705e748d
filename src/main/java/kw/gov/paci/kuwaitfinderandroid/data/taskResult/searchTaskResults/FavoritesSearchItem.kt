package kw.gov.paci.kuwaitfinderandroid.data.taskResult.searchTaskResults

import com.google.gson.annotations.SerializedName

/** Favorites search item. */
class FavoritesSearchItem(@SerializedName("Created") val created: String? = null, @SerializedName("CreatedDescriptionArabic") val createdDescriptionArabic: String? = "",
  @SerializedName("CreatedDescriptionEnglish") val createdDescriptionEnglish: String? = "", @SerializedName("LastUpdated") val lastUpdated: String? = "",
  @SerializedName("LastUpdatedDescriptionArabic") val lastUpdatedDescriptionArabic: String? = "",
  @SerializedName("LastUpdatedDescriptionEnglish") val lastUpdatedDescriptionEnglish: String? = "") : SearchItem()
