/*
 * Config wrapper whose navigation block defaults trafficSeverity to "Blocking".
 */
package kw.gov.paci.kuwaitfinderandroid.data

data class AndroidRemoteConfig(val navigation: NavigationObject) {
    data class NavigationObject(val trafficSeverity: String = "Blocking")
}
