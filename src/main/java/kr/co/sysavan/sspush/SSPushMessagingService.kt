package kr.co.sysavan.sspush

import com.google.firebase.messaging.FirebaseMessagingService

/**
 * Receives FCM's refreshed tokens and registers them.
 */
class SSPushMessagingService : FirebaseMessagingService() {
    override fun onNewToken(token: String) {
        SSPush.client?.sendFCMTokenToSSPushServer(token)
    }
}
