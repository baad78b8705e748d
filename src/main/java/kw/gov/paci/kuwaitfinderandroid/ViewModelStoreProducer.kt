/*
 * Returns the activity's view-model store when called, so view models are kept in that activity's
 * store.
 */
package kw.gov.paci.kuwaitfinderandroid

import androidx.activity.ComponentActivity
import androidx.lifecycle.ViewModelStore

private class ViewModelStoreProducer(private val activity: ComponentActivity) : () -> ViewModelStore {

    override fun invoke(): ViewModelStore {
        return activity.viewModelStore
    }
}
