package kw.gov.paci.kuwaitfinderandroid.data.taskResult.feedbackTaskResults

import com.google.gson.annotations.SerializedName

/** Feedback type item. */
class FeedbackTypeItem(
  @SerializedName("TypeNameArabic") val typeNameArabic: String? = null,
  @SerializedName("TypeNameEnglish") val typeNameEnglish: String? = null)
