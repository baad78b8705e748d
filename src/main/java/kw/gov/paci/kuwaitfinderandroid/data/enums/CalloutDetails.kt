/*
 * Declares nine constant names, SubType through FeatureType, with no attached values.
 */
package kw.gov.paci.kuwaitfinderandroid.data.enums

enum class CalloutDetails {
    SubType,CivilID,Title,Details, X,Y,Distance,ShapeJSON ,FeatureType
}
