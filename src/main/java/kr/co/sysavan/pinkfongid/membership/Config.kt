package kr.co.sysavan.pinkfongid.membership

/**
 * productServer chooses the product page and the server; isScreenVertical the page's orientation.
 */
data class Config(
    val productServer: Server,
    val isScreenVertical: Boolean = false,
) {
    /**
     * baseUrl is the live server unless the host replaces it; preLiveUrl serves the hidden
     * screen's pre-live mode.
     */
    abstract class Server(val isTest: Boolean, val baseUrl: String, val preLiveUrl: String) {
        /** The path of this server's product page. */
        abstract val pagePath: String

        class Pinkfongtv(isTest: Boolean = false, baseUrl: String = LIVE_URL, preLiveUrl: String = PRE_LIVE_URL) :
            Server(isTest, baseUrl, preLiveUrl) {
            override val pagePath = "membership/pinkfongtv/page"
        }

        class Interactive(isTest: Boolean = false, baseUrl: String = LIVE_URL, preLiveUrl: String = PRE_LIVE_URL) :
            Server(isTest, baseUrl, preLiveUrl) {
            override val pagePath = "membership/interactive/page"
        }

        companion object {
            const val LIVE_URL = "https://membership.example/"
            const val PRE_LIVE_URL = "https://membership-prelive.example/"
        }
    }
}
