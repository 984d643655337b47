/*
 * Wraps ThreadPoolExecutor with a core and maximum size of one and an unbounded
 * LinkedBlockingQueue, so queued tasks run one at a time in submission order. Each thread factory
 * stores the thread it creates in `thread` and gives it the current `priority`. This lets
 * setThreadPriority change both the running worker and any later replacement.
 * SSNetworkThreadExecutor is a shared named instance that refuses shutdown.
 */
package kr.co.sysavan.sscore

import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.ThreadFactory
import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicInteger
import kotlin.jvm.JvmStatic

open class SSOneThreadExecutor : ThreadPoolExecutor {

    companion object {
        private const val CORE_POOL_SIZE = 1
        private const val MAXIMUM_POOL_SIZE = 1
        private const val KEEP_ALIVE = 10
    }

    private var priority = Thread.NORM_PRIORITY
    /**
     * Holds the thread the factory created most recently; it is replaced if the pool has to start
     * a new worker.
     */
    lateinit var thread : Thread

    constructor() : super(CORE_POOL_SIZE, MAXIMUM_POOL_SIZE, KEEP_ALIVE.toLong(), TimeUnit.SECONDS, LinkedBlockingQueue<Runnable>()) {
        setThreadFactory(object : ThreadFactory {
            private val count = AtomicInteger(1)
            override fun newThread(r: Runnable) : Thread {
                thread = Thread(r, "SSOneThreadExecutor #" + count.getAndIncrement())
                thread.priority = priority
                return thread
            }
        })
    }

    /**
     * Every thread from this factory gets the same executorName, unlike the no-argument
     * constructor, which numbers its threads.
     */
    constructor(executorName: String) : super(CORE_POOL_SIZE, MAXIMUM_POOL_SIZE, KEEP_ALIVE.toLong(), TimeUnit.SECONDS, LinkedBlockingQueue<Runnable>()) {
        initThreadFactory(executorName)
    }

    private fun initThreadFactory(executorName: String) {
        setThreadFactory { r ->
            thread = Thread(r, executorName)
            thread.priority = priority
            thread
        }
    }

    /**
     * Stores the value for threads created later, and applies it at once to the existing worker if
     * one has been created.
     */
    fun setThreadPriority(prior : Int) {
        this.priority = prior
        if (::thread.isInitialized) {
            thread.priority = this.priority
        }
    }

    object SSNetworkThreadExecutor : SSOneThreadExecutor("SSNetworkThreadExecutor"){
        /**
         * Shutting down this shared instance would reject all later submissions, so the call
         * throws instead.
         */
        override fun shutdown() {
            throw  IllegalStateException("Don't call SSNetworkThreadExecutor.shutdown()")
        }

        @JvmStatic
        fun inst() : SSNetworkThreadExecutor = this
    }
}
