package kw.gov.paci.kuwaitfinderandroid.data.taskResult.searchTaskResults

/** Notification item. */
class NotificationItem(val NotificationType: String? = "", val NotificationTitleArabic: String? = "",
  val NotificationTitleEnglish: String? = "", val NotificationDetailsArabic: String? = "",
  val NotificationDetailsEnglish: String? = "", val NotificationSearchText: String? = "",
  val NotificationURL: String? = "",
  val NotificationNearBy: Boolean = false) : GeoEventItem()
