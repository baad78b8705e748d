package kw.gov.paci.kuwaitfinderandroid.behaviors

import android.content.Context
import android.util.AttributeSet
import android.view.View
import androidx.coordinatorlayout.widget.CoordinatorLayout
import com.google.android.material.bottomsheet.BottomSheetBehavior

/**
 * A bottom sheet that rests in three stages: collapsed at its peek height, half expanded and
 * expanded, besides hidden when it is hideable. The states are BottomSheetBehavior's STATE_*
 * values (3 expanded, 4 collapsed, 5 hidden, 6 half expanded).
 */
class ThreeStagesBottomSheetBehavior<V : View>(context: Context, attrs: AttributeSet?) :
    BottomSheetBehavior<V>(context, attrs) {

    init {
        // Fitting the contents skips the half-expanded stage.
        isFitToContents = false
    }

    /**
     * The state values a callback receives.
     */
    @Retention(AnnotationRetention.SOURCE)
    @Target(AnnotationTarget.VALUE_PARAMETER, AnnotationTarget.PROPERTY, AnnotationTarget.FUNCTION)
    annotation class State

    abstract class BottomSheetCallback : BottomSheetBehavior.BottomSheetCallback()

    companion object {
        /**
         * The behavior the view was given in its CoordinatorLayout parameters.
         */
        @Suppress("UNCHECKED_CAST")
        fun <V : View> from(view: V): ThreeStagesBottomSheetBehavior<V> {
            val behavior = (view.layoutParams as? CoordinatorLayout.LayoutParams)?.behavior
            return behavior as? ThreeStagesBottomSheetBehavior<V>
                ?: throw IllegalArgumentException("The view is not associated with ThreeStagesBottomSheetBehavior")
        }
    }
}
