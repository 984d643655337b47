/*
 * Checks that a launch made while an earlier one is still waiting out its delay replaces it. Here
 * the first launch (300 ms) is dropped in favour of the second (0 ms), and after 600 ms the third
 * runs on its own, giving second then third.
 */
package kr.co.sysavan.sscore

import java.util.Collections
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import org.junit.Assert.assertEquals
import org.junit.Test

class SSPendingSingleActorTest {
    @Test
    fun laterLaunchReplacesOneStillPending() {
        val actor = SSPendingSingleActor(CoroutineScope(Dispatchers.IO))
        val ran = Collections.synchronizedList(mutableListOf<String>())
        actor.launch(300) { ran += "first" }
        actor.launch(0) { ran += "second" }
        Thread.sleep(600)
        actor.launch(0) { ran += "third" }
        val end = System.currentTimeMillis() + 5000
        // Polls for up to five seconds for two entries, instead of sleeping a fixed time.
        while (ran.size < 2 && System.currentTimeMillis() < end) Thread.sleep(10)
        assertEquals(listOf("second", "third"), ran)
    }
}
