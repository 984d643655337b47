/*
 * Shows a PatcherEvent's title and message in a standard AlertDialog and reports the outcome
 * through onPopupClosed. Buttons appear only for non-empty labels. The ok button reports true, and
 * the close button or a cancel reports false. The created dialog is kept so dismiss() can close
 * it, and show() returns true.
 */
package kr.co.sysavan.sspatcher.popup

import android.app.Activity
import androidx.appcompat.app.AlertDialog
import kr.co.sysavan.sscore.ktx.showWithCurrentSystemUI
import kr.co.sysavan.sspatcher.vo.PatcherEvent

class EventPopupDialogAlert(private val activity: Activity) : EventPopupDialog {
    private var dialog: AlertDialog? = null

    override fun show(
        event: PatcherEvent,
        onPopupClosed: (isOkClick: Boolean) -> Unit
    ): Boolean {
        val builder = AlertDialog.Builder(activity)
        builder.setMessage(event.dialog.message)
        builder.setTitle(event.dialog.title)
        // An empty label leaves the button out, so the dialog may have zero, one or two buttons.
        if (event.dialog.okBtn.isNotEmpty()) {
            builder.setPositiveButton(
                event.dialog.okBtn
            ) { dialog, _ -> onPopupClosed(true) }
        }
        if (event.dialog.closeBtn.isNotEmpty()) {
            builder.setNegativeButton(
                event.dialog.closeBtn
            ) { dialog, _ -> onPopupClosed(false) }
        }
        // Back press or an outside touch reports false, the same as the close button.
        builder.setOnCancelListener { onPopupClosed(false) }
        dialog = builder.create()
        dialog?.showWithCurrentSystemUI(activity)
        return true

    }

    override fun dismiss() {
        dialog?.dismiss()
    }
}
