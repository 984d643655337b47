package kr.co.sysavan.sscore

import android.content.Context

/**
 * Holds the application context for the modules. The host calls initialize first.
 */
object SSShared {
    lateinit var appctx: Context
        private set

    @JvmStatic
    fun initialize(context: Context) {
        appctx = context.applicationContext
        SSNetworkState.initialize()
    }
}
