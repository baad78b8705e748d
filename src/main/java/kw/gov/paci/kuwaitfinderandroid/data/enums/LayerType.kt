/*
 * Four map layer kinds: two base layers and two label layers.
 */
package kw.gov.paci.kuwaitfinderandroid.data.enums

/**
 * Map Layer type
 */
enum class LayerType {
    Digital,
    Satellite,
    LabelsDigital,
    LabelsSatellite
}
