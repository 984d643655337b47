/*
 * Shows an event's downloaded image as a full-screen overlay view inside the activity's view tree
 * rather than in a dialog window. show() decodes the file and builds an EventPopupImageView with
 * ok and close click areas. It wraps that view in a dimmed, focused RelativeLayout that catches
 * the back key, then adds the layout to the parent group. Every close path calls dismiss(), which
 * gives focus back and removes the overlay, before calling onPopupClosed. Subclasses can change
 * the arrangement through fillLayout.
 */
package kr.co.sysavan.sspatcher.popup

import android.app.Activity
import android.graphics.BitmapFactory
import android.graphics.Bitmap
import android.graphics.Color
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.widget.RelativeLayout
import java.io.File
import kr.co.sysavan.sspatcher.SSPatcher
import kr.co.sysavan.sspatcher.vo.PatcherEvent

open class EventPopupDialogImage(val activity: Activity, var parentViewGroup: ViewGroup? = null) : EventPopupDialog {
    var dlgLayout: RelativeLayout? = null
    var prevFocusView: View? = null

    /**
     * The parent is chosen in order: the one passed in, then the android.R.id.content view, then
     * the decor view's root.
     */
    init {
        if (parentViewGroup == null) {
            parentViewGroup = activity.findViewById(android.R.id.content)
        }
        if (parentViewGroup == null) {
            parentViewGroup = activity.window.decorView.rootView as ViewGroup
        }
    }

    /**
     * Returns null when the file is missing or cannot be decoded; thrown errors, such as running
     * out of memory, are logged instead of propagated.
     */
    private fun createBitmap(imgFile: File): Bitmap? {
        if (!imgFile.exists())
            return null

        var bitmap: Bitmap? = null
        try {
            bitmap = BitmapFactory.decodeFile(imgFile.absolutePath)
        } catch (e: Throwable) {
            SSPatcher.logger.error("", e)
        }

        return bitmap
    }

    /**
     * The default centers the image view using its own layout params, which must already be
     * RelativeLayout.LayoutParams or the cast throws.
     */
    protected open fun fillLayout(dlgLayout: RelativeLayout, eventPopupImageView: EventPopupImageView) {
        dlgLayout.addView(eventPopupImageView, (eventPopupImageView.layoutParams as RelativeLayout.LayoutParams).also {
            it.addRule(RelativeLayout.CENTER_IN_PARENT)
        })
    }

    override fun show(
        event: PatcherEvent,
        onPopupClosed: (isOkClick: Boolean) -> Unit
    ): Boolean {
        // Returns false and adds nothing when there is no bitmap; a null imageDownloadElement
        // throws instead.
        val bitmap = createBitmap(event.dialog.imageDownloadElement!!.file) ?: return false

        val popup = EventPopupImageView(activity, bitmap)
        // Saved so dismiss() can return focus to whatever had it before the overlay.
        prevFocusView = activity.currentFocus
        val imageOk = event.dialog.imageOk
        if (imageOk != null) {
            popup.addClickArea(imageOk) {
                dismiss()
                onPopupClosed(true)
            }
        }
        val imageClose = event.dialog.imageClose
        if (imageClose != null) {
            popup.addClickArea(imageClose) {
                dismiss()
                onPopupClosed(false)
            }
        }

        dlgLayout = RelativeLayout(activity).also {
            // An alpha of 175 out of 255, about 69% opaque black, dims the screen behind the
            // image.
            it.setBackgroundColor(Color.argb(175, 0, 0, 0))
            fillLayout(it, popup)
            // The layout must hold focus in touch mode for the key listener below to receive the
            // back key.
            it.isFocusableInTouchMode = true
            it.isFocusable = true
            it.requestFocus()

            // Swallows touches so they do not reach the views underneath
            it.setOnClickListener {}

            it.setOnKeyListener { v, keyCode, event ->
                if (keyCode == KeyEvent.KEYCODE_BACK) {
                    // Both down and up are consumed, but only the up closes, so one press closes
                    // once.
                    if (event.action == KeyEvent.ACTION_UP) {
                        dismiss()
                        onPopupClosed(false)
                    }
                    return@setOnKeyListener true
                }

                false
            }
        }

        // MATCH_PARENT both ways, so the overlay covers the whole parent.
        parentViewGroup?.addView(
            dlgLayout, RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT)
        )
        return true
    }

    override fun dismiss() {
        // runCatching ignores any failure to refocus, so removing the overlay still happens.
        prevFocusView?.let { kotlin.runCatching { it.requestFocus() } }
        dlgLayout?.let {
            parentViewGroup?.removeView(it)
        }
    }

}
