/*
 * Checks the JSON that ErrorManager sends to the UnityWrapper object through the stubbed
 * UnityPlayer, reading each call's message from the stub's list of sends.
 */
package kr.co.sysavan.unitywrapper

import com.unity3d.player.UnityPlayer
import kr.co.sysavan.pinkfongid.membership.data.Result
import kr.co.sysavan.pinkfongid.membership.data.State
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ErrorManagerTest {
    private fun lastMessage() = UnityPlayer.sent.last()

    @Test
    fun answersTheTaskWithItsItemsOrItsError() {
        ErrorManager.sendErrorCallback("task-1", Result.Error(State.ServerError))
        assertEquals(UnityPlayer.Message("UnityWrapper", "OnOwnedItemError", """{"taskId":"task-1","error":{"code":500}}"""), lastMessage())

        // An int code gives the same error shape as a Result.Error does.
        ErrorManager.sendErrorCallback("task-2", State.PurchaseUserCanceled.code)
        assertEquals("""{"taskId":"task-2","error":{"code":1006}}""", lastMessage().message)

        ErrorManager.sendEmptyCallback("task-3")
        assertEquals(UnityPlayer.Message("UnityWrapper", "OnOwnedItem", """{"taskId":"task-3","items":[]}"""), lastMessage())

        // sendErrorCase answers through OnOwnedItem, not through an error method, with a single
        // item whose fields all hold defaults.
        ErrorManager.sendErrorCase("task-4", Result.Error(State.NotConnectedToInternet))
        assertEquals("OnOwnedItem", lastMessage().method)
        assertEquals("""{"taskId":"task-4","items":[{"owned_item_id":"null","product_id":"null","status":0,"purchase_time":0,""" +
            """"start_time":0,"expire_time":0,"quantity":0,"is_subscription":false,"is_auto_renewing":false,"market":"null",""" +
            """"inapp_product":"null","origin_purchase_token":"null","update_time":0,"is_acknowledged":false}]}""", lastMessage().message)
        ErrorManager.sendErrorCase("task-5", "offline")
        // Five calls give five messages, and the count holds only if nothing else in the run added
        // to the stub's shared list, which this test never clears.
        assertEquals(4 + 1, UnityPlayer.sent.size)
    }
}
