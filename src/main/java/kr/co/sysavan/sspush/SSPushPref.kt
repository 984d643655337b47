package kr.co.sysavan.sspush

import android.content.Context
import kr.co.sysavan.sscore.SSShared

/**
 * The push module's stored values.
 */
internal object SSPushPref {
    private val prefs
        get() = SSShared.appctx.getSharedPreferences("sspush", Context.MODE_PRIVATE)

    /**
     * Stores value under key and tells whether it differs from what was stored.
     */
    fun setPref(key: String, value: String?): Boolean {
        val changed = getPref(key) != value
        if (changed) {
            prefs.edit().putString(key, value).apply()
        }
        return changed
    }

    fun getPref(key: String): String? = prefs.getString(key, null)
}
