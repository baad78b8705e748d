/*
 * When a snackbar appears, clears the behavior on its view's CoordinatorLayout params, so that
 * layout no longer drives it; other params are left untouched.
 */
package kw.gov.paci.kuwaitfinderandroid

import androidx.coordinatorlayout.widget.CoordinatorLayout
import com.google.android.material.snackbar.BaseTransientBottomBar
import com.google.android.material.snackbar.Snackbar

internal class SnackbarShownCallback : BaseTransientBottomBar.BaseCallback<Snackbar>() {
    override fun onShown(transientBottomBar: Snackbar) {
        (transientBottomBar.view.layoutParams as? CoordinatorLayout.LayoutParams)?.behavior = null
    }
}
