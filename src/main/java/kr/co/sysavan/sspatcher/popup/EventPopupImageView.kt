/*
 * Each tap is mapped back into the bitmap's pixel space, so areas registered with addClickArea use
 * the event's image coordinates at any display size.
 */
package kr.co.sysavan.sspatcher.popup

import android.annotation.SuppressLint
import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Rect
import android.view.MotionEvent
import android.widget.ImageView
import android.widget.RelativeLayout

/**
 * Shows the event's bitmap stretched over the view, and runs the click area that a tap falls in,
 * the areas being in the bitmap's coordinates.
 */
@SuppressLint("ViewConstructor")
class EventPopupImageView(activity: Activity, private val bitmap: Bitmap) : ImageView(activity) {
    private val clickAreas = mutableListOf<Pair<Rect, () -> Unit>>()

    init {
        scaleType = ScaleType.FIT_XY
        adjustViewBounds = true
        setImageBitmap(bitmap)
        layoutParams = RelativeLayout.LayoutParams(
            RelativeLayout.LayoutParams.WRAP_CONTENT,
            RelativeLayout.LayoutParams.WRAP_CONTENT
        )
    }

    fun addClickArea(area: Rect, onClick: () -> Unit) {
        clickAreas.add(area to onClick)
    }

    @SuppressLint("ClickableViewAccessibility")
    override fun onTouchEvent(event: MotionEvent): Boolean {
        if (event.action == MotionEvent.ACTION_UP && width > 0 && height > 0) {
            // FIT_XY stretches each axis on its own, so each axis is scaled separately: a 1000×500
            // bitmap in a 500×250 view maps a tap at (100, 50) to (200, 100).
            val x = (event.x * bitmap.width / width).toInt()
            val y = (event.y * bitmap.height / height).toInt()
            // Where areas overlap, the one added first wins.
            clickAreas.firstOrNull { it.first.contains(x, y) }?.second?.invoke()
        }
        // Consuming every event, ACTION_DOWN included, is what keeps the gesture's later ACTION_UP
        // coming to this view.
        return true
    }
}
