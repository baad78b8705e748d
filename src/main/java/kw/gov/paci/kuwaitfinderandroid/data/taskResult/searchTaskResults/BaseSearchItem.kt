package kw.gov.paci.kuwaitfinderandroid.data.taskResult.searchTaskResults

/** Abstract search result item in searched list. */
abstract class BaseSearchItem(val ID: String? = null,
  val ResultSource: String? = null,
  val FeatureType: String? = null,
  var TitleArabic: String? = null, var TitleEnglish: String? = null,
  val DetailsArabic: String? = null, val DetailsEnglish: String? = null,
  val X: Double = -1.0, val Y: Double = -1.0, val Distance: Double = -1.0)
