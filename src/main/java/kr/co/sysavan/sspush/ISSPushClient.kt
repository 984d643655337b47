package kr.co.sysavan.sspush

/**
 * A push service's client: gets its device token and registers it with the push server.
 */
interface ISSPushClient {
    fun initializeSSPushClient(conf: SSPushConfig)

    fun registerToSSPushServer(updateSessionTime: Boolean, force: Boolean)
}
