package kr.co.sysavan.pinkfongid.membership.ui.dialog

import android.view.View
import android.view.WindowManager
import androidx.appcompat.app.AlertDialog

/**
 * Builds and shows one kind of dialog from its Params.
 */
interface DialogFactory<P : DialogFactory.Params> {
    interface Params

    fun show(params: P)
}

/**
 * Shows the dialog in immersive mode, so showing it brings back no system bars.
 */
@Suppress("DEPRECATION")
fun AlertDialog.showAndHideSystemUI() {
    window?.setFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE)
    show()
    window?.decorView?.systemUiVisibility = View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY or
        View.SYSTEM_UI_FLAG_FULLSCREEN or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION or
        View.SYSTEM_UI_FLAG_LAYOUT_STABLE or View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION or
        View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
    window?.clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE)
}
