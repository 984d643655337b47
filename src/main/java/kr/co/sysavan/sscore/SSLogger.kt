package kr.co.sysavan.sscore

import android.util.Log
import kotlin.reflect.KClass

/**
 * Writes to android.util.Log with the class's simple name as the tag.
 */
class SSLogger(kClass: KClass<*>) {
    private val tag: String = kClass.java.simpleName

    fun verbose(msg: String) {
        Log.v(tag, msg)
    }

    fun debug(msg: String) {
        Log.d(tag, msg)
    }

    fun warning(msg: String, throwable: Throwable? = null) {
        Log.w(tag, msg, throwable)
    }

    fun error(msg: String, throwable: Throwable?) {
        Log.e(tag, msg, throwable)
    }
}
