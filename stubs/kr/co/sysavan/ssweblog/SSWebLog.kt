/*
 * Stand-in for the SSWebLog analytics service, which can't be reached from here: it writes each
 * event to the log and keeps the latest ones.
 */
package kr.co.sysavan.ssweblog

import android.util.Log

object SSWebLog {
    /** The events logged, oldest first (at most 100). */
    val events = ArrayDeque<Pair<String, Map<String, Any?>>>()

    @JvmStatic
    fun logEvent(name: String, vararg params: Pair<String, Any?>) {
        val event = name to params.toMap()
        Log.i("SSWebLog", event.toString())
        synchronized(events) {
            events.addLast(event)
            if (events.size > 100) events.removeFirst()
        }
    }
}
