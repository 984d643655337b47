package kr.co.sysavan

import android.content.DialogInterface
import android.widget.EditText
import android.widget.TextView
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLooper

/** Reading and answering the dialogs the modules show, as a person would. */
object Dialogs {
    /** The latest androidx or framework dialog's message. */
    fun latestMessage(): String? =
        ShadowDialog.getLatestDialog()?.findViewById<TextView>(android.R.id.message)?.text?.toString()

    /** Presses a button (DialogInterface.BUTTON_*) of the latest androidx or framework dialog. */
    fun press(which: Int) {
        when (val dialog = ShadowDialog.getLatestDialog()) {
            is androidx.appcompat.app.AlertDialog -> dialog.getButton(which).performClick()
            is android.app.AlertDialog -> dialog.getButton(which).performClick()
            else -> error("no alert dialog: $dialog")
        }
        ShadowLooper.idleMainLooper()
    }

    /** Answers the latest KidsLock question, rightly or not. */
    fun answerKidsLock(right: Boolean) {
        val dialog = ShadowAlertDialog.getLatestAlertDialog()
        val (a, b) = Regex("(\\d+) × (\\d+)").find(dialog.findViewById<TextView>(android.R.id.message).text)!!.destructured
        val answer = a.toInt() * b.toInt() + if (right) 0 else 1
        dialog.findViewById<EditText>(kr.co.sysavan.kidslock.R.id.kids_lock_answer).setText(answer.toString())
        press(DialogInterface.BUTTON_POSITIVE)
    }
}
