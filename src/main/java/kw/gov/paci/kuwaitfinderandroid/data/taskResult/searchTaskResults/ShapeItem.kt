package kw.gov.paci.kuwaitfinderandroid.data.taskResult.searchTaskResults

/**
 * ShapeJSON stays untyped. Padding and feature type default to 0 and empty rather than null.
 */
class ShapeItem(
    val ShapeJSON: Any? = null,
    val ShapePadding: Int? = 0,
    val FeatureType: String? = ""
) {

}
