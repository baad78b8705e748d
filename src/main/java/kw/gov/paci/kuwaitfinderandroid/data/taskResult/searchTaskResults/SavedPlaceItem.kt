package kw.gov.paci.kuwaitfinderandroid.data.taskResult.searchTaskResults

/** Saved place item. */
class SavedPlaceItem(val Created: String? = null, val CreatedDescriptionArabic: String? = "",
  val CreatedDescriptionEnglish: String? = "", val LastUpdated: String? = "",
  val LastUpdatedDescriptionArabic: String? = "",
  val LastUpdatedDescriptionEnglish: String? = "") : SearchItem()
