/*
 * Returns the activity's default view-model provider factory each time it is called, as a
 * no-argument function.
 */
package kw.gov.paci.kuwaitfinderandroid

import androidx.activity.ComponentActivity
import androidx.lifecycle.ViewModelProvider

private class ViewModelFactoryProducer(private val activity: ComponentActivity) : () -> ViewModelProvider.Factory {

    override fun invoke(): ViewModelProvider.Factory {
        return activity.defaultViewModelProviderFactory
    }
}
