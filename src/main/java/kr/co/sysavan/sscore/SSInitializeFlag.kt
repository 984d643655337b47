package kr.co.sysavan.sscore

import java.util.concurrent.atomic.AtomicBoolean

/**
 * Runs a block only on the first call of initializeOnce.
 */
class SSInitializeFlag {
    private val initialized = AtomicBoolean(false)

    fun initializeOnce(block: () -> Unit) {
        if (initialized.compareAndSet(false, true)) {
            block()
        }
    }
}
