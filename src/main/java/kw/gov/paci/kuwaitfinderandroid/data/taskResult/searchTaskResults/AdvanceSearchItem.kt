package kw.gov.paci.kuwaitfinderandroid.data.taskResult.searchTaskResults

/** Advance search item */
open class AdvanceSearchItem(val GovernorateArabic: String? = null, val GovernorateEnglish: String? = null,
  val NeighborhoodArabic: String? = null, val NeighborhoodEnglish: String? = null,
  val BlockArabic: String? = null, val BlockEnglish: String? = null,
  val StreetArabic: String? = null, val StreetEnglish: String? = null,
  val ParcelArabic: String? = null, val ParcelEnglish: String? = null,
  val HouseArabic: String? = null, val HouseEnglish: String? = null,
  val CivilID: Long? = null) : BaseSearchItem()
