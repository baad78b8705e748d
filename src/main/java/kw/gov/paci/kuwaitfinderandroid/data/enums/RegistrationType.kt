package kw.gov.paci.kuwaitfinderandroid.data.enums

/**
 * The [RegistrationType] Enum
 * A list to determines the type of registration
 */
enum class RegistrationType {
    /**
     * Constants are lowercase, so name() yields "email" and "sms" directly.
     */
    email,
    sms
}
