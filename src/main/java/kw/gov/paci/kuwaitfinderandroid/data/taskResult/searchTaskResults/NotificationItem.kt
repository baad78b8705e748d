package kw.gov.paci.kuwaitfinderandroid.data.taskResult.searchTaskResults

import com.google.gson.annotations.SerializedName

/** Notification item. */
class NotificationItem(@SerializedName("NotificationType") val notificationType: String? = "", @SerializedName("NotificationTitleArabic") val notificationTitleArabic: String? = "",
  @SerializedName("NotificationTitleEnglish") val notificationTitleEnglish: String? = "", @SerializedName("NotificationDetailsArabic") val notificationDetailsArabic: String? = "",
  @SerializedName("NotificationDetailsEnglish") val notificationDetailsEnglish: String? = "", @SerializedName("NotificationSearchText") val notificationSearchText: String? = "",
  @SerializedName("NotificationURL") val notificationURL: String? = "",
  @SerializedName("NotificationNearBy") val notificationNearBy: Boolean = false) : GeoEventItem()
