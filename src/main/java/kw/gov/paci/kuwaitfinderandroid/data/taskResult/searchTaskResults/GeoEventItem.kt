package kw.gov.paci.kuwaitfinderandroid.data.taskResult.searchTaskResults

import com.google.gson.annotations.SerializedName

/** GeoEvent item. */
open class GeoEventItem(@SerializedName("PhoneNumber") val phoneNumber: String? = "", @SerializedName("DateFrom") val dateFrom: String? = "",
  @SerializedName("DateTo") val dateTo: String? = "", @SerializedName("Day") val day: Int? = 0,
  @SerializedName("DateFromDescriptionArabic") val dateFromDescriptionArabic: String? = "", @SerializedName("DateFromDescriptionEnglish") val dateFromDescriptionEnglish: String? = "",
  @SerializedName("Period") val period: Int? = 0,
  @SerializedName("DateToDescriptionArabic") val dateToDescriptionArabic: String? = "", @SerializedName("DateToDescriptionEnglish") val dateToDescriptionEnglish: String? = "",
  @SerializedName("Created") val created: String? = "", @SerializedName("CreatedDescriptionArabic") val createdDescriptionArabic: String? = "",
  @SerializedName("CreatedDescriptionEnglish") val createdDescriptionEnglish: String? = "", @SerializedName("LastUpdated") val lastUpdated: String? = "",
  @SerializedName("LastUpdatedDescriptionArabic") val lastUpdatedDescriptionArabic: String? = "",
  @SerializedName("LastUpdatedDescriptionEnglish") val lastUpdatedDescriptionEnglish: String? = "", @SerializedName("NotesArabic") val notesArabic: String? = "",
  @SerializedName("NotesEnglish") val notesEnglish: String? = "") : SearchItem()
