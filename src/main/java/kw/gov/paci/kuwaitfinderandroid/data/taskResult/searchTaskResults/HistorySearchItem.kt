package kw.gov.paci.kuwaitfinderandroid.data.taskResult.searchTaskResults

/** Local search history item */
class HistorySearchItem(val Created: String? = "",
  val CreatedDescriptionArabic: String? = "",
  val CreatedDescriptionEnglish: String? = "") : BaseSearchItem()
