package kw.gov.paci.kuwaitfinderandroid.data.taskResult.searchTaskResults

/** Favorites search item. */
class FavoritesSearchItem(val Created: String? = null, val CreatedDescriptionArabic: String? = "",
  val CreatedDescriptionEnglish: String? = "", val LastUpdated: String? = "",
  val LastUpdatedDescriptionArabic: String? = "",
  val LastUpdatedDescriptionEnglish: String? = "") : SearchItem()
