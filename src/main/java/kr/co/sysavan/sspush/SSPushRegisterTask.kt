/*
 * Builds a JSON registration body and posts it to the configured server's push/register path on
 * the network executor. After an HTTP 200 it stores the platform and token pair in SSPushPref, so
 * later identical calls are skipped.
 */
package kr.co.sysavan.sspush

import java.net.HttpURLConnection
import java.net.URL
import kr.co.sysavan.sscore.SSOneThreadExecutor
import kr.co.sysavan.sscore.SSShared
import kr.co.sysavan.sscore.ktx.packageInfo
import org.json.JSONObject

/**
 * Posts the device token to the push server, one request at a time.
 */
internal object SSPushRegisterTask {
    private const val PREF_REGISTERED = "registered"

    /**
     * A registration equal to the last one that succeeded is not sent again unless forced.
     */
    fun sendToSSPushServer(platform: String, token: String?, updateSessionTime: Boolean, force: Boolean) {
        // A null or empty token queues nothing.
        if (token.isNullOrEmpty()) {
            return
        }
        val context = SSShared.appctx
        // The pair is the dedupe key: platform fcm with token abc is stored as fcm:abc, so a new
        // token or platform no longer matches.
        val registration = "$platform:$token"
        SSOneThreadExecutor.SSNetworkThreadExecutor.execute {
            // The check runs on the executor, so it sees a pair stored by a task queued earlier.
            if (!force && SSPushPref.getPref(PREF_REGISTERED) == registration) {
                SSPush_FCM.logger.debug("already registered")
                return@execute
            }
            val body = JSONObject()
                .put("platform", platform)
                .put("token", token)
                .put("package", context.packageName)
                .put("app_version", context.packageInfo.versionName)
                .put("update_session_time", updateSessionTime)
            try {
                // Trailing slashes are trimmed first, so the bases host/ and host both give
                // host/push/register.
                val connection = URL(SSPush.config.serverUrl.trimEnd('/') + "/push/register").openConnection() as HttpURLConnection
                connection.requestMethod = "POST"
                connection.doOutput = true
                connection.setRequestProperty("Content-Type", "application/json")
                connection.outputStream.use { it.write(body.toString().toByteArray()) }
                // Only 200 counts; any other code, or any exception below, leaves the stored pair
                // as it was, so the next call sends again.
                if (connection.responseCode == HttpURLConnection.HTTP_OK) {
                    SSPushPref.setPref(PREF_REGISTERED, registration)
                } else {
                    SSPush_FCM.logger.warning("register failed: ${connection.responseCode}")
                }
                connection.disconnect()
            } catch (e: Exception) {
                SSPush_FCM.logger.warning("register failed", e)
            }
        }
    }
}
