/*
 * Holds the patcher module's shared logger, tagged with SSPatcher's simple name.
 */
package kr.co.sysavan.sspatcher

import kr.co.sysavan.sscore.SSLogger

object SSPatcher {
    val logger = SSLogger(SSPatcher::class)
}
