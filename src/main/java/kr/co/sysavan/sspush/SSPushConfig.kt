package kr.co.sysavan.sspush

/**
 * serverUrl is the push server's base URL; the host may point it elsewhere.
 */
data class SSPushConfig(val serverUrl: String = "https://push.example/")
