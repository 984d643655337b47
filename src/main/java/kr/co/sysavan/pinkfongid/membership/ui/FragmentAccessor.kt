package kr.co.sysavan.pinkfongid.membership.ui

import android.os.SystemClock

/**
 * Opens the hidden screen on the TAPS_TO_ACCESS-th tap in a row, each within a second of the last.
 */
class FragmentAccessor {
    private var taps = 0
    private var lastTapMs = 0L

    fun attemptAccess(): Boolean {
        val now = SystemClock.uptimeMillis()
        taps = if (now - lastTapMs <= 1000) taps + 1 else 1
        lastTapMs = now
        if (taps >= TAPS_TO_ACCESS) {
            taps = 0
            return true
        }
        return false
    }

    companion object {
        const val TAPS_TO_ACCESS = 7
    }
}
