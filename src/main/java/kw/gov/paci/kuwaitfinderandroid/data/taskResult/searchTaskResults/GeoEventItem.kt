package kw.gov.paci.kuwaitfinderandroid.data.taskResult.searchTaskResults

/** GeoEvent item. */
open class GeoEventItem(val PhoneNumber: String? = "", val DateFrom: String? = "",
  val DateTo: String? = "", val Day: Int? = 0,
  val DateFromDescriptionArabic: String? = "", val DateFromDescriptionEnglish: String? = "",
  val Period: Int? = 0,
  val DateToDescriptionArabic: String? = "", val DateToDescriptionEnglish: String? = "",
  val Created: String? = "", val CreatedDescriptionArabic: String? = "",
  val CreatedDescriptionEnglish: String? = "", val LastUpdated: String? = "",
  val LastUpdatedDescriptionArabic: String? = "",
  val LastUpdatedDescriptionEnglish: String? = "", val NotesArabic: String? = "",
  val NotesEnglish: String? = "") : SearchItem()
