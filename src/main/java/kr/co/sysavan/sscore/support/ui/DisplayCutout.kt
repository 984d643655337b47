package kr.co.sysavan.sscore.support.ui

import android.content.Context
import androidx.core.view.DisplayCutoutCompat

/**
 * True when the cutout has a hole in the top-left quarter of the screen.
 */
fun hasLeftTopCutoutHole(cutout: DisplayCutoutCompat, context: Context): Boolean {
    val metrics = context.resources.displayMetrics
    return cutout.boundingRects.any { rect ->
        rect.centerX() < metrics.widthPixels / 2 && rect.centerY() < metrics.heightPixels / 2
    }
}
