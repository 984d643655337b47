package kr.co.sysavan.sscore

import android.os.SystemClock

/**
 * Tells whether a number of seconds has passed since the last resetByNow; always true before the
 * first reset.
 */
class SSTimeLapseChecker {
    private var lastTimeMs: Long? = null

    fun isElapsed(seconds: Float): Boolean {
        val last = lastTimeMs ?: return true
        return SystemClock.elapsedRealtime() - last >= (seconds * 1000).toLong()
    }

    fun resetByNow() {
        lastTimeMs = SystemClock.elapsedRealtime()
    }
}
