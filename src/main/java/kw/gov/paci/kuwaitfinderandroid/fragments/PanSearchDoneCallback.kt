/*
 * Singleton no-argument callback whose invoke does nothing when called.
 */
package kw.gov.paci.kuwaitfinderandroid.fragments

internal object PanSearchDoneCallback : () -> Unit {
    override fun invoke() {

    }
}
