package kw.gov.paci.kuwaitfinderandroid.data.taskResult.searchTaskResults

/**
 * Every field defaults to null, so a result carrying only some address levels still builds. Each
 * level keeps its Arabic and English text side by side.
 */
open class SearchItem(
    val GovernorateArabic: String? = null,
    val GovernorateEnglish: String? = null,

    val NeighborhoodArabic: String? = null,
    val NeighborhoodEnglish: String? = null,

    val BlockArabic: String? = null,
    val BlockEnglish: String? = null,

    val StreetArabic: String? = null,
    val StreetEnglish: String? = null,

    val LandmarkArabic: String? = null,
    val LandmarkEnglish: String? = null,

    val TypeArabic: String? = null,
    val TypeEnglish: String? = null,

    val SubTypeArabic: String? = null,
    val SubTypeEnglish: String? = null,
    val SubTypeCode: String? = null,

    val ParcelArabic: String? = null,
    val ParcelEnglish: String? = null,

    val HouseArabic: String? = null,
    val HouseEnglish: String? = null,

    val Unit: String? = null,

    val CivilID: Long? = null,
) : BaseSearchItem() {
}
