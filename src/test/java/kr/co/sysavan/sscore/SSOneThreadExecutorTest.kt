/*
 * Checks that SSOneThreadExecutor runs queued tasks one by one, in submission order, on a single
 * thread with a fixed name. It also checks that the shared SSNetworkThreadExecutor runs work but
 * throws IllegalStateException when asked to shut down.
 */
package kr.co.sysavan.sscore

import java.util.Collections
import java.util.concurrent.TimeUnit
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test

class SSOneThreadExecutorTest {
    @Test
    fun runsTasksOneAtATimeInOrderOnOneThread() {
        val executor = SSOneThreadExecutor()
        val order = Collections.synchronizedList(mutableListOf<Int>())
        val threads = Collections.synchronizedSet(mutableSetOf<String>())
        // The sleep in each task would give another thread time to interleave. Getting order 0 to
        // 4 and a single thread name therefore shows the tasks ran serially.
        repeat(5) { i ->
            executor.execute {
                Thread.sleep(5)
                order += i
                threads += Thread.currentThread().name
            }
        }
        // The shutdown call lets queued tasks finish. The awaitTermination call waits up to five
        // seconds before the lists are read.
        executor.shutdown()
        executor.awaitTermination(5, TimeUnit.SECONDS)
        assertEquals(listOf(0, 1, 2, 3, 4), order)
        assertEquals(setOf("SSOneThreadExecutor #1"), threads)
    }

    @Test
    fun networkExecutorRunsTasksAndRefusesShutdown() {
        val ran = SSOneThreadExecutor.SSNetworkThreadExecutor.inst().submit<String> { Thread.currentThread().name }
        assertEquals("SSNetworkThreadExecutor", ran.get(5, TimeUnit.SECONDS))
        assertThrows(IllegalStateException::class.java) { SSOneThreadExecutor.SSNetworkThreadExecutor.shutdown() }
    }
}
