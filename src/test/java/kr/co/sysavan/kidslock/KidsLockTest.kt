/*
 * Checks that KidsLock reports success only for a right answer, and failure for a wrong answer,
 * the negative button or a cancel. Each round goes through a new dialog.
 */
package kr.co.sysavan.kidslock

import android.content.DialogInterface
import androidx.appcompat.app.AppCompatActivity
import kr.co.sysavan.Dialogs
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowLooper

@RunWith(RobolectricTestRunner::class)
class KidsLockTest {
    /**
     * setup() takes the activity to resumed, so dialogs can be shown on it.
     */
    private val activity = Robolectric.buildActivity(AppCompatActivity::class.java).setup().get()
    private val results = mutableListOf<String>()

    private fun show() = KidsLock(activity, { results += "success" }, { results += "failure" }).show()

    @Test
    fun rightAnswerPassesAndWrongAnswerOrCancelFails() {
        show()
        Dialogs.answerKidsLock(right = true)
        show()
        Dialogs.answerKidsLock(right = false)
        show()
        Dialogs.press(DialogInterface.BUTTON_NEGATIVE)
        show()
        ShadowAlertDialog.getLatestAlertDialog().cancel()
        // Lets the cancel's posted work run, so its failure callback lands before the check.
        ShadowLooper.idleMainLooper()
        assertEquals(listOf("success", "failure", "failure", "failure"), results)
    }
}
