package kw.gov.paci.kuwaitfinderandroid.data.taskResult.searchTaskResults

import com.google.gson.annotations.SerializedName

/** Local search history item */
class HistorySearchItem(@SerializedName("Created") val created: String? = "",
  @SerializedName("CreatedDescriptionArabic") val createdDescriptionArabic: String? = "",
  @SerializedName("CreatedDescriptionEnglish") val createdDescriptionEnglish: String? = "") : BaseSearchItem()
