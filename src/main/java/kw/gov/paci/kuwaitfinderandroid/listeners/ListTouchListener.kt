package kw.gov.paci.kuwaitfinderandroid.listeners

import android.content.Context
import android.view.GestureDetector
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import kotlin.math.abs

/**
 * Turns touches on a list into row actions: a single tap calls onClick, a horizontal fling calls
 * onLeftSwipe or onRightSwipe. The touch is only watched, so scrolling and the rows' own clicks go
 * on as usual. The position is the adapter position of the row, -1 while the row is not bound.
 */
class ListTouchListener(
    context: Context,
    private val recyclerView: RecyclerView,
    private val listener: OnTouchActionListener
) : RecyclerView.OnItemTouchListener {

    interface OnTouchActionListener {
        fun onLeftSwipe(view: View, position: Int)
        fun onRightSwipe(view: View, position: Int)
        fun onClick(view: View, position: Int)
    }

    private val gestureDetector = GestureDetector(context, object : GestureDetector.SimpleOnGestureListener() {

        override fun onSingleTapUp(e: MotionEvent): Boolean {
            val row = recyclerView.findChildViewUnder(e.x, e.y) ?: return false
            listener.onClick(touchedView(row, e.x, e.y), recyclerView.getChildAdapterPosition(row))
            return true
        }

        override fun onFling(e1: MotionEvent?, e2: MotionEvent, velocityX: Float, velocityY: Float): Boolean {
            if (e1 == null) return false
            val dx = e2.x - e1.x
            if (abs(dx) < SWIPE_DISTANCE || abs(dx) < abs(e2.y - e1.y) || abs(velocityX) < SWIPE_VELOCITY) return false
            val row = recyclerView.findChildViewUnder(e1.x, e1.y) ?: return false
            val position = recyclerView.getChildAdapterPosition(row)
            if (dx < 0) listener.onLeftSwipe(row, position) else listener.onRightSwipe(row, position)
            return true
        }
    })

    /**
     * The innermost view under the finger that carries a tag, so a row part marked with a tag can
     * be told apart from the rest of the row; the row itself when none does.
     */
    private fun touchedView(row: View, x: Float, y: Float): View {
        var touched = row
        var group = row as? ViewGroup
        var left = x - row.left
        var top = y - row.top
        while (group != null) {
            val parent: ViewGroup = group
            val child = (parent.childCount - 1 downTo 0).map { parent.getChildAt(it) }.firstOrNull {
                it.visibility == View.VISIBLE && left >= it.left && left < it.right && top >= it.top && top < it.bottom
            } ?: break
            left -= child.left
            top -= child.top
            if (child.tag != null) touched = child
            group = child as? ViewGroup
        }
        return touched
    }

    override fun onInterceptTouchEvent(rv: RecyclerView, e: MotionEvent): Boolean {
        gestureDetector.onTouchEvent(e)
        return false
    }

    override fun onTouchEvent(rv: RecyclerView, e: MotionEvent) {
    }

    override fun onRequestDisallowInterceptTouchEvent(disallowIntercept: Boolean) {
    }

    companion object {
        private const val SWIPE_DISTANCE = 100
        private const val SWIPE_VELOCITY = 100
    }
}
