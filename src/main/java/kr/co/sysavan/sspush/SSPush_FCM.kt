/*
 * Registers this device's Firebase Cloud Messaging token with the push server. Initialization
 * checks Google Play services, then fetches the current token asynchronously; a token passed in
 * directly skips that fetch. Both paths store the token in preferences and pass the result of
 * storing it as the force flag. Registration reads the token back from preferences, so it must be
 * stored before registerToSSPushServer runs.
 */
package kr.co.sysavan.sspush

import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.GoogleApiAvailability
import com.google.firebase.messaging.FirebaseMessaging
import kr.co.sysavan.sscore.SSLogger
import kr.co.sysavan.sscore.SSShared

/**
 * FCM client class.
 */
class SSPush_FCM : ISSPushClient {

    companion object {
        private const val PREF_FCM_DEVICETOKEN = "fcm_device_token"
        internal val logger: SSLogger by lazy { SSPush_FCM_Logger.create() }

        private fun checkPlayServices(): Boolean {
            val api = GoogleApiAvailability.getInstance()
            // Only ConnectionResult.SUCCESS counts as available; any other status is treated as
            // unavailable.
            return api.isGooglePlayServicesAvailable(SSShared.appctx) == ConnectionResult.SUCCESS
        }
    }

    override fun initializeSSPushClient(conf: SSPushConfig) {
        // Without Play services no token can be obtained, so nothing is fetched or registered.
        if (checkPlayServices() == false) {
            logger.warning("Google Play Service not available")
            return
        }

        sendFCMTokenToSSPushServer(null)
    }

    /**
     * The lock covers only the synchronous part; the getToken listener runs later, outside it.
     */
    @Synchronized
    internal fun sendFCMTokenToSSPushServer(newToken: String?) {

        // Null or empty means fetch the current token from Firebase; otherwise the supplied token
        // is stored as given.
        if (newToken.isNullOrEmpty()) {

            FirebaseMessaging.getInstance().getToken().addOnCompleteListener { task ->
                if (!task.isSuccessful) {
                    logger.warning("getInstanceId failed", task.exception)
                    return@addOnCompleteListener
                }

                // Get new FCM token
                val token = task.result

                if (token.isNullOrEmpty()) {   // this should not happen, but...
                    return@addOnCompleteListener
                }

                // Store the token; a changed token forces re-registration
                val changed = SSPushPref.setPref(PREF_FCM_DEVICETOKEN, token)
                logger.debug("FCM Token: $token (changed: $changed)")

                registerToSSPushServer(
                    false,
                    changed
                )
            }
        }
        else {
            val changed = SSPushPref.setPref(PREF_FCM_DEVICETOKEN, newToken)
            logger.debug("FCM Token: $newToken (changed: $changed)")

            registerToSSPushServer(
                false,
                changed
            )
        }
    }

    override fun registerToSSPushServer(updateSessionTime: Boolean, force: Boolean) {

        // Checked again because this override can be called through the interface without
        // initialization.
        if (checkPlayServices() == false) {
            return
        }

        // The token sent is whatever preferences hold, which may be null if none has been stored.
        SSPushRegisterTask.sendToSSPushServer(
            "fcm",
            getFCMDeviceToken(),
            updateSessionTime,
            force
        )
    }

    private fun getFCMDeviceToken(): String? {
        return SSPushPref.getPref(PREF_FCM_DEVICETOKEN)
    }
}
