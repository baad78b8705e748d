package kw.gov.paci.kuwaitfinderandroid.data.taskResult.feedbackTaskResults

/** Feedback type item. */
class FeedbackTypeItem(
  val TypeNameArabic: String? = null,
  val TypeNameEnglish: String? = null)
