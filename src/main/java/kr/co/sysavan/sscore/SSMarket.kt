package kr.co.sysavan.sscore

import android.content.Context
import android.net.Uri
import android.os.Build
import kr.co.sysavan.sscore.ktx.launch

/**
 * The store this app was installed from, and opening an app's page in a store.
 */
object SSMarket {

    enum class Market(val value: String, val installerPackage: String, val appPageUri: String, val webPageUri: String) {
        GooglePlay("googleplay", "com.android.vending", "market://details?id=", "https://play.google.com/store/apps/details?id="),
        Amazon("amazon", "com.amazon.venezia", "amzn://apps/android?p=", "https://www.amazon.com/gp/mas/dl/android?p="),
    }

    class UTMParams {
        var utmSource: String = ""
        var utmMedium: String = ""

        /**
         * The referrer query for the store, e.g. utm_source=app&utm_medium=moreapps.
         */
        fun toReferrer(): String = listOf("utm_source" to utmSource, "utm_medium" to utmMedium)
            .filter { it.second.isNotEmpty() }
            .joinToString("&") { "${it.first}=${it.second}" }

        companion object {
            val utmSourceFromPackageName: String
                get() = SSShared.appctx.packageName
        }
    }

    /**
     * Google Play when the installer is unknown.
     */
    @JvmStatic
    @JvmOverloads
    fun getMyMarket(context: Context = SSShared.appctx): Market {
        val installer = kotlin.runCatching {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                context.packageManager.getInstallSourceInfo(context.packageName).installingPackageName
            } else {
                @Suppress("DEPRECATION")
                context.packageManager.getInstallerPackageName(context.packageName)
            }
        }.getOrNull()
        return Market.values().firstOrNull { it.installerPackage == installer } ?: Market.GooglePlay
    }

    /**
     * Opens storeId's page in the market's app, or in its web page when tryWebPage is set and no
     * store app handles it. Tells whether a page was opened.
     */
    @JvmStatic
    fun launchMarketAndOpenAppPage(market: Market, storeId: String, tryWebPage: Boolean, params: UTMParams): Boolean {
        val referrer = params.toReferrer()
        val query = if (referrer.isEmpty()) "" else "&referrer=" + Uri.encode(referrer)
        if (Uri.parse(market.appPageUri + storeId + query).launch()) {
            return true
        }
        return tryWebPage && Uri.parse(market.webPageUri + storeId + query).launch()
    }
}
