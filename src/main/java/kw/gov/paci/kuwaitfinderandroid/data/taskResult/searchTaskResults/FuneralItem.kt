/*
 * Holds one funeral record read through Gson field names: the deceased's bilingual titles, age and
 * age descriptions, a date range, and an optional map of LocationData keyed by strings. Each
 * LocationData is a GeoEventItem that adds its own id, age and age descriptions. The companion's
 * two string constants share the type of that map's keys.
 */
package kw.gov.paci.kuwaitfinderandroid.data.taskResult.searchTaskResults

import com.google.gson.annotations.SerializedName

/** Funeral item. */
class FuneralItem(@SerializedName("LateID") val lateID: String = "",
  @SerializedName("TitleArabic") val titleArabic: String = "", @SerializedName("TitleEnglish") val titleEnglish: String = "",
  @SerializedName("Age") val age: Int = 0, @SerializedName("AgeDescriptionArabic") val ageDescriptionArabic: String? = "", @SerializedName("AgeDescriptionEnglish") val ageDescriptionEnglish: String? = "",
  @SerializedName("MinimumDateFrom") val minimumDateFrom: String = "", @SerializedName("MaximumDateTo") val maximumDateTo: String = "",
  @SerializedName("Locations") val locations: Map<String, LocationData>?) {
  /**
   * Being inner, each LocationData keeps a reference to its enclosing FuneralItem, so building one
   * in code needs an existing FuneralItem.
   */
  inner class LocationData(@SerializedName("LateID") val lateID: String? = "",
    @SerializedName("Age") val age: Int? = 0, @SerializedName("AgeDescriptionArabic") val ageDescriptionArabic: String? = "",
    @SerializedName("AgeDescriptionEnglish") val ageDescriptionEnglish: String? = "") : GeoEventItem()

  /**
   * Reachable without a FuneralItem instance; as Strings they can be used directly as lookup keys
   * into locations.
   */
  companion object {
    const val LOCATION_FEMALE = "10002"
    const val LOCATION_MALE = "10001"
  }
}
