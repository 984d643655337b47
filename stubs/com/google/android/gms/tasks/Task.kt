/*
 * Stand-in for Google Play services' Task (no Play services on these machines): an already
 * finished task whose listeners run on the main thread, as Play services runs them.
 */
package com.google.android.gms.tasks

import android.os.Handler
import android.os.Looper

fun interface OnCompleteListener<T> {
    fun onComplete(task: Task<T>)
}

class Task<T> internal constructor(val result: T?, val exception: Exception?) {
    val isSuccessful: Boolean
        get() = exception == null

    fun addOnCompleteListener(listener: OnCompleteListener<T>): Task<T> {
        Handler(Looper.getMainLooper()).post { listener.onComplete(this) }
        return this
    }

    companion object {
        fun <T> completed(block: () -> T): Task<T> =
            try {
                Task(block(), null)
            } catch (e: Exception) {
                Task(null, e)
            }
    }
}
