package kr.co.sysavan.sspush

/**
 * The host's entry: creates the FCM client and initialises it with the config.
 */
object SSPush {
    internal var config = SSPushConfig()
        private set
    internal var client: SSPush_FCM? = null
        private set

    @JvmStatic
    fun initialize(conf: SSPushConfig) {
        config = conf
        client = SSPush_FCM().also { it.initializeSSPushClient(conf) }
    }
}
