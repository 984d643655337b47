/*
 * Drives a MoreAppsView's web bridge from a test the way the page's script would, and returns the
 * data of the native answer.
 */
package kr.co.sysavan

import kr.co.sysavan.moreapps.MoreAppsView
import kr.co.sysavan.moreapps.R
import org.json.JSONObject
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import wendu.dsbridge.clone.DWebView

/** The more-apps web page's side of the bridge. */
object MoreAppsPage {
    fun web(view: MoreAppsView): DWebView = view.findViewById(R.id.dwebview)

    /** What the page's script does: window._dsbridge.call(method, JSON.stringify({data: arg})). */
    fun call(view: MoreAppsView, method: String, arg: Any?): Any? {
        val bridge = shadowOf(web(view)).getJavascriptInterface(DWebView.BRIDGE_NAME)
        // Marked accessible so the reflective call works even when the bridge's class is not
        // public.
        val call = bridge.javaClass.getMethod("call", String::class.java, String::class.java).apply { isAccessible = true }
        // A null argument becomes JSONObject.NULL, so the data key is still sent.
        val answer = JSONObject(call.invoke(bridge, method, JSONObject().put("data", arg ?: JSONObject.NULL).toString()) as String)
        // Runs the main-thread work the call posted before the result is checked.
        ShadowLooper.idleMainLooper()
        return answer.opt("data")
    }
}
