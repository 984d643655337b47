/*
 * Shows an AppCompat AlertDialog from a coroutine and suspends until the user answers it. The
 * Builder passes title, message and cancelable straight to an AlertDialog.Builder, but holds
 * button texts and listeners until show(). It does so because each button callback must also
 * resume the waiting coroutine. show() moves to the main thread and wires the positive, negative
 * and cancel handlers. Each handler runs the caller's listener and then resumes with true only for
 * the positive button. Cancelling the coroutine dismisses the dialog.
 */
package kr.co.sysavan.sscore.support.ui

import android.app.Activity
import androidx.annotation.StringRes
import androidx.appcompat.app.AlertDialog
import kotlin.coroutines.resume
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext
import kr.co.sysavan.sscore.ktx.showWithCurrentSystemUI

class SuspendSimpleAlertDialog private constructor() {
    class Builder(private val activity: Activity, themeResId:Int){
        constructor(activity: Activity) : this(activity, 0)

        /**
         * A themeResId of 0 uses the one-argument constructor, so the dialog takes the activity's
         * default dialog theme.
         */
        private val builder = if (themeResId == 0) {
            AlertDialog.Builder(activity)
        } else {
            AlertDialog.Builder(activity, themeResId)
        }

        /**
         * Kept out of the builder until show(); a null text means that button is not added at all.
         */
        private var positiveText:String? = null
        private var negativeText:String? = null

        /**
         * No-op defaults let show() call every listener unconditionally.
         */
        private var positiveListener: () -> Unit = {}
        private var negativeListener: () -> Unit = {}
        private var cancelListener: () -> Unit = {}

        fun setTitle(@StringRes titleId: Int) = apply {
            builder.setTitle(titleId)
        }

        fun setTitle(title: String) = apply {
            builder.setTitle(title)
        }

        fun setMessage(@StringRes messageId: Int) = apply {
            builder.setMessage(messageId)
        }

        fun setMessage(message: String) = apply {
            builder.setMessage(message)
        }

        fun setPositiveButton(@StringRes textId: Int, listener: () -> Unit = {}) = apply {
            // Resolved at once through the builder's context, so the text is fixed when this is
            // called.
            positiveText = builder.context.getString(textId)
            positiveListener = listener
        }

        fun setPositiveButton(text: String, listener: () -> Unit = {}) = apply {
            positiveText = text
            positiveListener = listener
        }

        fun setNegativeButton(@StringRes textId: Int, listener: () -> Unit = {}) = apply {
            negativeText = builder.context.getString(textId)
            negativeListener = listener
        }

        fun setNegativeButton(text: String, listener: () -> Unit = {}) = apply {
            negativeText = text
            negativeListener = listener
        }

        fun setCancelable(cancelable: Boolean) = apply {
            builder.setCancelable(cancelable)
        }

        fun setOnCancelListener(listener: () -> Unit) = apply {
            cancelListener = listener
        }

        // Shows the dialog and suspends until it is answered; the result tells whether the positive button was pressed.
        suspend fun show(withActivitySystemUI: Boolean = true): Boolean =
            withContext(Dispatchers.Main) {
                // Only the positive handler sets this to true; the negative and cancel handlers
                // resume with it unchanged, so they yield false.
                var isPressPositive = false

                suspendCancellableCoroutine<Boolean> { continuation ->
                    positiveText?.let {
                        builder.setPositiveButton(it) { _, _ ->
                            isPressPositive = true
                            positiveListener()
                            // The isActive check keeps a later callback, or one after the
                            // coroutine was cancelled, from resuming again.
                            if (continuation.isActive) continuation.resume(isPressPositive)
                        }
                    }

                    negativeText?.let {
                        builder.setNegativeButton(it) { _, _ ->
                            negativeListener()
                            if (continuation.isActive) continuation.resume(isPressPositive)
                        }
                    }

                    // Runs when the dialog is cancelled, such as by back press while cancelable.
                    // With no button texts and setCancelable(false), the coroutine waits until it
                    // is cancelled.
                    builder.setOnCancelListener {
                        cancelListener()
                        if (continuation.isActive) continuation.resume(isPressPositive)
                    }

                    builder.create().also { dialog ->
                        continuation.invokeOnCancellation { dialog.dismiss() }

                        if (withActivitySystemUI) {
                            dialog.showWithCurrentSystemUI(activity)
                        } else {
                            dialog.show()
                        }
                    }
                }
            }

    }
}
