package kw.gov.paci.kuwaitfinderandroid.data.enums

enum class LoginType {
    Email,
    Phone,
    Facebook,
    Twitter,
    Google,
    /**
     * Guest login is represented by Anonymous, not a separate constant.
     */
    Anonymous//as a guest
}
