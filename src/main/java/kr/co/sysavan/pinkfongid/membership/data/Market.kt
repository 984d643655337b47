package kr.co.sysavan.pinkfongid.membership.data

import android.content.Context
import kr.co.sysavan.sscore.SSMarket

enum class Market(val value: String) {
    GOOGLE_PLAY("google_play"),
    AMAZON("amazon");

    companion object {
        /** The store this app was installed from; set by init. */
        lateinit var current: Market
            private set

        fun init(context: Context) {
            current = if (SSMarket.getMyMarket(context) == SSMarket.Market.Amazon) AMAZON else GOOGLE_PLAY
        }
    }
}
