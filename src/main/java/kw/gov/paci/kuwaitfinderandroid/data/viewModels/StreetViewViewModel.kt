/*
 * Declares an empty StreetViewViewModel class with no members.
 */
package kw.gov.paci.kuwaitfinderandroid.data.viewModels

class StreetViewViewModel
