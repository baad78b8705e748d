/*
 * Map bounding box read from JSON keys XMin, XMax, YMin and YMax, with each value defaulting to
 * 0.0.
 */
package kw.gov.paci.kuwaitfinderandroid.data

import com.google.gson.annotations.SerializedName

data class MapExtent(
    @SerializedName("XMin") val xMin: Double = 0.0,
    @SerializedName("XMax") val xMax: Double = 0.0,
    @SerializedName("YMin") val yMin: Double = 0.0,
    @SerializedName("YMax") val yMax: Double = 0.0
) {
}
