/*
 * Stand-in for the copied web-view bridge library (wendu.dsbridge.clone.DWebView), which is not
 * served here. It does a bridge's work with the members the project calls: the page calls
 * window._dsbridge.call("[namespace.]method", '{"data": arg}') and gets '{"code":0,"data":result}'
 * from the object's @JavascriptInterface method of that name; callHandler(method, args) runs
 * window._handleMessageFromNative({...}) in the page.
 */
package wendu.dsbridge.clone

import android.annotation.SuppressLint
import android.content.Context
import android.os.Looper
import android.util.AttributeSet
import android.webkit.JavascriptInterface
import android.webkit.WebView
import org.json.JSONArray
import org.json.JSONObject

class DWebView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : WebView(context, attrs) {
    private val javascriptObjects = mutableMapOf<String, Any>()

    init {
        @SuppressLint("SetJavaScriptEnabled")
        settings.javaScriptEnabled = true
        addJavascriptInterface(Bridge(), BRIDGE_NAME)
    }

    /**
     * Makes obj's @JavascriptInterface methods callable from the page, under namespace (none for
     * null).
     */
    fun addJavascriptObject(obj: Any, namespace: String?) {
        javascriptObjects[namespace ?: ""] = obj
    }

    /**
     * Calls the page's handler registered as method, with args.
     */
    fun callHandler(method: String, args: Array<Any?>) {
        val message = JSONObject().put("method", method).put("data", JSONArray(args).toString())
        val script = "window._handleMessageFromNative($message)"
        if (Looper.myLooper() == Looper.getMainLooper()) {
            evaluateJavascript(script, null)
        } else {
            post { evaluateJavascript(script, null) }
        }
    }

    private inner class Bridge {
        @JavascriptInterface
        fun call(methodName: String, argStr: String): String {
            val namespace = methodName.substringBeforeLast('.', "")
            val name = methodName.substringAfterLast('.')
            val target = javascriptObjects[namespace]
            val method = target?.javaClass?.methods?.firstOrNull {
                it.name == name && it.parameterTypes.size == 1 && it.isAnnotationPresent(JavascriptInterface::class.java)
            } ?: return JSONObject().put("code", -1).put("data", "no method $methodName").toString()
            val arg = JSONObject(argStr).opt("data").takeIf { it != JSONObject.NULL }
            val result = method.invoke(target, arg)
            return JSONObject().put("code", 0).put("data", result ?: JSONObject.NULL).toString()
        }
    }

    companion object {
        const val BRIDGE_NAME = "_dsbridge"
    }
}
