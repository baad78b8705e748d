package kw.gov.paci.kuwaitfinderandroid.data

/**
 * All bounds default to 0.0, giving a zero-size extent at the origin.
 */
data class MapExtent(
    val XMin: Double = 0.0,
    val XMax: Double = 0.0,
    val YMin: Double = 0.0,
    val YMax: Double = 0.0
) {
}
