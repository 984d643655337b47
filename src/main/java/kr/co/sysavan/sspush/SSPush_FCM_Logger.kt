/*
 * Creates loggers tagged with SSPush_FCM's simple class name.
 */
package kr.co.sysavan.sspush

import kr.co.sysavan.sscore.SSLogger

object SSPush_FCM_Logger {
    fun create(): SSLogger = SSLogger(SSPush_FCM::class)
}
