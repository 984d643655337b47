package kr.co.sysavan.sscore

import android.content.pm.ApplicationInfo

/**
 * Test mode is on for a debuggable build of the app.
 */
object SSTestMode {
    @JvmStatic
    fun isActivated(): Boolean =
        (SSShared.appctx.applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE) != 0
}
