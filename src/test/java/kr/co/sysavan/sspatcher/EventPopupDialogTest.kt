/*
 * Tests two event popups. EventPopupDialogAlert reports which alert button closed it.
 * EventPopupDialogImage shows a downloaded image over the activity's content view and closes on
 * taps in its ok or close area or on back. Each show takes a callback whose Boolean is appended to
 * closed, so the tests check both the results and the order of closes. The image test writes a
 * real 200 by 100 PNG so that areas can be given in image pixels.
 */
package kr.co.sysavan.sspatcher

import android.content.DialogInterface
import android.graphics.Rect
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.ViewGroup
import androidx.appcompat.app.AppCompatActivity
import java.awt.image.BufferedImage
import java.io.File
import javax.imageio.ImageIO
import kr.co.sysavan.Dialogs
import kr.co.sysavan.sspatcher.popup.EventPopupDialogAlert
import kr.co.sysavan.sspatcher.popup.EventPopupDialogImage
import kr.co.sysavan.sspatcher.popup.EventPopupImageView
import kr.co.sysavan.sspatcher.vo.PatcherEvent
import kr.co.sysavan.sspatcher.vo.PatcherEvent.EventDialog
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLooper

@RunWith(RobolectricTestRunner::class)
class EventPopupDialogTest {
    private val activity = Robolectric.buildActivity(AppCompatActivity::class.java).setup().get()
    /**
     * Collects each callback result in the order the popups close.
     */
    private val closed = mutableListOf<Boolean>()
    /**
     * The image popup adds its overlay to this view, so childCount tells whether it is open.
     */
    private val content: ViewGroup = activity.findViewById(android.R.id.content)

    @Test
    fun alertShowsTheEventAndReportsItsButton() {
        val event = PatcherEvent(EventDialog(EventDialog.Type.Alert, "Event", "Gift today", "Get", "Later"))
        // The show call returns true when the alert is displayed.
        assertTrue(EventPopupDialogAlert(activity).show(event) { closed += it })
        assertEquals("Gift today", Dialogs.latestMessage())
        Dialogs.press(DialogInterface.BUTTON_POSITIVE)
        EventPopupDialogAlert(activity).show(event) { closed += it }
        Dialogs.press(DialogInterface.BUTTON_NEGATIVE)
        // The positive button reports true and the negative button reports false, in that order.
        assertEquals(listOf(true, false), closed)
    }

    @Test
    fun imageMapsTapsToItsAreasAndClosesOnBack() {
        val file = File.createTempFile("event", ".png").also {
            ImageIO.write(BufferedImage(200, 100, BufferedImage.TYPE_INT_RGB), "png", it)
        }
        // The ok area spans x 0 to 100 and y 50 to 100 (the lower left quarter). The close area
        // spans x 150 to 200 and y 0 to 30 (the top right corner).
        val event = PatcherEvent(EventDialog(EventDialog.Type.Image,
            imageDownloadElement = PatcherEvent.DownloadElement(file),
            imageOk = Rect(0, 50, 100, 100), imageClose = Rect(150, 0, 200, 30)))

        val popup = EventPopupDialogImage(activity)
        assertTrue(popup.show(event) { closed += it })
        ShadowLooper.idleMainLooper()
        val image = popup.dlgLayout!!.getChildAt(0) as EventPopupImageView
        // The point 10, 10 lies in neither rectangle, so the overlay stays.
        tap(image, 10f, 10f) // outside both areas
        assertEquals(1, content.childCount)
        // The point 50, 75 lies inside imageOk, so the popup closes and reports true.
        tap(image, 50f, 75f)
        assertEquals(0, content.childCount)

        EventPopupDialogImage(activity).apply { show(event) { closed += it } }
        ShadowLooper.idleMainLooper()
        val overlay = content.getChildAt(0)
        // Back takes both key down and key up: the overlay stays after down and goes after up,
        // reporting false.
        overlay.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK))
        assertEquals(1, content.childCount)
        overlay.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK))
        assertEquals(0, content.childCount)
        assertEquals(listOf(true, false), closed)
    }

    @Test
    fun imageRefusesAMissingFile() {
        val event = PatcherEvent(EventDialog(EventDialog.Type.Image,
            imageDownloadElement = PatcherEvent.DownloadElement(File("/nonexistent/event.png"))))
        val popup = EventPopupDialogImage(activity)
        // A file that does not exist makes show return false without building any layout.
        assertFalse(popup.show(event) { closed += it })
        assertNull(popup.dlgLayout)
    }

    /**
     * Converts image pixels to view pixels by scaling with the view's size over 200 by 100. For
     * example, 50, 75 on a 400 by 200 view becomes 100, 150. It then sends a down and an up at
     * that point.
     */
    private fun tap(image: EventPopupImageView, imageX: Float, imageY: Float) {
        val x = imageX * image.width / 200
        val y = imageY * image.height / 100
        image.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0))
        image.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, x, y, 0))
    }
}
