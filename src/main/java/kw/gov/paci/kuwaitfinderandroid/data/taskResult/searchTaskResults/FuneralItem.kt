package kw.gov.paci.kuwaitfinderandroid.data.taskResult.searchTaskResults

/** Funeral item. */
class FuneralItem(val LateID: String = "",
  val TitleArabic: String = "", val TitleEnglish: String = "",
  val Age: Int = 0, val AgeDescriptionArabic: String? = "", val AgeDescriptionEnglish: String? = "",
  val MinimumDateFrom: String = "", val MaximumDateTo: String = "",
  val Locations: Map<String, LocationData>?) {
  /**
   * Because it is inner, each LocationData can only be built from a FuneralItem instance and keeps
   * a reference to it.
   */
  inner class LocationData(val LateID: String? = "",
    val Age: Int? = 0, val AgeDescriptionArabic: String? = "",
    val AgeDescriptionEnglish: String? = "") : GeoEventItem()

  companion object {
    const val LOCATION_FEMALE = "10002"
    const val LOCATION_MALE = "10001"
  }
}
