/*
 * Produces and transforms bitmaps for the app. It renders vector drawables into bitmaps with an
 * optional tint and square resize, masks bitmaps to rounded corners, scales them to a square dp
 * size and rotates them. Sizes given in dp are converted with the system display density, not a
 * particular context's. The object keeps no state, so its methods can be called in any order.
 */
package kw.gov.paci.kuwaitfinderandroid.helpers

import android.content.res.Resources
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.PorterDuff
import android.graphics.PorterDuffXfermode
import android.graphics.Rect
import android.graphics.RectF
import android.graphics.drawable.Drawable
import android.graphics.drawable.VectorDrawable
import androidx.core.content.ContextCompat
import androidx.core.graphics.drawable.DrawableCompat
import kw.gov.paci.kuwaitfinderandroid.KuwaitFinderApplication

object ImageHelper {

    /**
     * Tints the drawable and renders it at its intrinsic size, then optionally scales the result
     * to a square; -1 in either parameter turns that step off. Any exception is logged and yields
     * null.
     */
    fun getBitmapFromVector(drawable: VectorDrawable,
                            colorResId: Int = -1,
                            resizSizeDp:Int = -1): Bitmap? {
        return try {
            var drawable: Drawable = drawable
            // Wrapping and mutating gives the tint its own state, so other users of the same
            // drawable resource are not tinted too.
            drawable = (DrawableCompat.wrap(drawable)).mutate()

            if(colorResId != -1) {
                val color = ContextCompat.getColor(KuwaitFinderApplication.getInstance().applicationContext, colorResId)
                DrawableCompat.setTint(drawable, color)
            }

            val bitmap = Bitmap.createBitmap(drawable.intrinsicWidth,
                                             drawable.intrinsicHeight,
                                             Bitmap.Config.ARGB_8888)
            val canvas = Canvas(bitmap)
            // The bounds must match the canvas, otherwise the drawable draws at its previous or
            // empty bounds.
            drawable.setBounds(0, 0, canvas.width, canvas.height)
            drawable.draw(canvas)

            if(resizSizeDp != -1){
                // Example: 24 dp at density 2.0 gives 48 px. Width and height are both set to that
                // size, so a non-square icon is stretched to a square, and false turns off
                // filtering.
                val size = (resizSizeDp *  Resources.getSystem().displayMetrics.density).toInt()
                return Bitmap.createScaledBitmap(bitmap, size, size, false)
            }

            return bitmap
        }
        catch (ex:Exception){
            KuwaitFinderApplication.getInstance().logError(ex)
            return null
        }
    }

    /**
     * Paints a rounded rectangle as a mask, then draws the source over it so only the pixels
     * inside the rounded shape remain and the corners become transparent. The radius is in dp: 8
     * at density 3.0 gives a 24 px radius.
     */
    fun getRoundedCornerBitmap(bitmap: Bitmap, pixels: Int): Bitmap {
        val output = Bitmap.createBitmap(bitmap.width, bitmap.height, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(output)

        val color = -0xbdbdbe
        val paint = Paint()
        val rect = Rect(0, 0, bitmap.width, bitmap.height)
        val rectF = RectF(rect)
        val roundPx = pixels * Resources.getSystem().displayMetrics.density

        paint.isAntiAlias = true
        // Clears the new bitmap to fully transparent, so the area outside the mask has zero alpha.
        canvas.drawARGB(0, 0, 0, 0)
        paint.color = color
        canvas.drawRoundRect(rectF, roundPx, roundPx, paint)

        // SRC_IN keeps source pixels only where the destination already has alpha, which is inside
        // the rounded rectangle drawn above.
        paint.xfermode = PorterDuffXfermode(PorterDuff.Mode.SRC_IN)
        canvas.drawBitmap(bitmap, rect, rect, paint )

        return output
    }

    fun resizeBitmap(bitmap: Bitmap, newSizeDP:Int): Bitmap{
        // Uses the same dp-to-pixel rule as getBitmapFromVector; the result is always square,
        // whatever the source's aspect ratio.
        val size = (newSizeDP *  Resources.getSystem().displayMetrics.density).toInt()
        return Bitmap.createScaledBitmap(bitmap, size, size, false)
    }

    /**
     * A null bitmap gives null. createBitmap with the rotation matrix sizes the output to the
     * rotated bounds, so a 90-degree turn of a 100x50 bitmap gives 50x100.
     */
    fun rotateImage(bitmapOriginal : Bitmap?,
                    degree : Float): Bitmap? {

        if(bitmapOriginal == null)
            return null

        val matrix = Matrix()
        matrix.postRotate(degree)
        val bitmapAux = Bitmap.createScaledBitmap(bitmapOriginal,
                                                         bitmapOriginal.width,
                                                         bitmapOriginal.height,
                                                         true)

        return Bitmap.createBitmap(bitmapAux, 0, 0, bitmapAux.width, bitmapAux.height, matrix, true)
    }

}
