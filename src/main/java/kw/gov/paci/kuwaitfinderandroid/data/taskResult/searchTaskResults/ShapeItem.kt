/*
 * Holds one shape entry of a search result; ShapeJSON is typed Any, so Gson keeps it as raw parsed
 * maps and lists.
 */
package kw.gov.paci.kuwaitfinderandroid.data.taskResult.searchTaskResults

import com.google.gson.annotations.SerializedName

class ShapeItem(
    @SerializedName("ShapeJSON") val shapeJSON: Any? = null,
    @SerializedName("ShapePadding") val shapePadding: Int? = 0,
    @SerializedName("FeatureType") val featureType: String? = ""
) {

}
