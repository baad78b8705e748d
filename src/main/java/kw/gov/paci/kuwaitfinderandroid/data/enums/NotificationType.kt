/*
 * Three constant names, Id, Text and Info, with no values.
 */
package kw.gov.paci.kuwaitfinderandroid.data.enums

enum class NotificationType {
    Id,
    Text,
    Info
}
