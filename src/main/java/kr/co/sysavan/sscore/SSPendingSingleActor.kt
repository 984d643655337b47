package kr.co.sysavan.sscore

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Runs one block after a delay; a later launch cancels a block still waiting, so only the latest
 * call takes effect.
 */
class SSPendingSingleActor(private val scope: CoroutineScope) {
    private var pending: Job? = null

    @Synchronized
    fun launch(delayMs: Long, block: suspend () -> Unit) {
        pending?.cancel()
        pending = scope.launch {
            delay(delayMs)
            block()
        }
    }
}
