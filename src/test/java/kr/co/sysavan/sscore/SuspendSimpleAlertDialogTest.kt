/*
 * Checks that the suspending show of SuspendSimpleAlertDialog returns true only for the positive
 * button. The negative button and a cancel both return false. Each call starts on the main
 * dispatcher and idles the main looper, so the dialog is up before the test presses a button.
 */
package kr.co.sysavan.sscore

import android.content.DialogInterface
import androidx.appcompat.app.AppCompatActivity
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.async
import kr.co.sysavan.Dialogs
import kr.co.sysavan.sscore.support.ui.SuspendSimpleAlertDialog
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLooper

@OptIn(ExperimentalCoroutinesApi::class)
@RunWith(RobolectricTestRunner::class)
class SuspendSimpleAlertDialogTest {
    private val activity = Robolectric.buildActivity(AppCompatActivity::class.java).setup().get()

    /**
     * Returns the Deferred without waiting for it. Idling runs the coroutine until it suspends on
     * the shown dialog.
     */
    private fun ask(): Deferred<Boolean> = CoroutineScope(Dispatchers.Main).async {
        SuspendSimpleAlertDialog.Builder(activity)
            .setMessage("Continue?")
            .setPositiveButton("Yes")
            .setNegativeButton("No")
            .show()
    }.also { ShadowLooper.idleMainLooper() }

    @Test
    fun answersWhetherPositiveWasPressed() {
        val yes = ask()
        assertEquals("Continue?", Dialogs.latestMessage())
        Dialogs.press(DialogInterface.BUTTON_POSITIVE)
        val no = ask()
        Dialogs.press(DialogInterface.BUTTON_NEGATIVE)
        val cancelled = ask()
        // Cancelling the dialog without pressing any button must resume the coroutine with false.
        ShadowDialog.getLatestDialog().cancel()
        ShadowLooper.idleMainLooper()
        // The getCompleted call throws if a Deferred has not finished, so this line also proves
        // that all three calls resumed.
        assertEquals(listOf(true, false, false), listOf(yes, no, cancelled).map { it.getCompleted() })
    }
}
