/*
 * Shows an AlertDialog with a number field asking for the product of two factors picked once per
 * instance, so showing the same KidsLock twice repeats the question. Each way out of the dialog
 * ends in one callback, and either callback may be null.
 */
package kr.co.sysavan.kidslock

import android.app.AlertDialog
import android.content.Context
import android.text.InputType
import android.widget.EditText
import kotlin.random.Random

/**
 * Parental gate: asks a multiplication a young child can't answer. The right answer calls
 * onSuccess; a wrong answer, cancel or back calls onFailure.
 */
class KidsLock(
    private val context: Context,
    private val onSuccess: (() -> Unit)? = null,
    private val onFailure: (() -> Unit)? = null,
) {
    /**
     * nextInt's upper bound is exclusive, so each factor is 6 to 9 and the answer 36 to 81.
     */
    private val left = Random.nextInt(6, 10)
    private val right = Random.nextInt(6, 10)

    fun show() {
        val answerView = EditText(context).apply {
            id = R.id.kids_lock_answer
            inputType = InputType.TYPE_CLASS_NUMBER
        }
        AlertDialog.Builder(context)
            .setTitle(R.string.kids_lock_title)
            .setMessage(context.getString(R.string.kids_lock_question, left, right))
            .setView(answerView)
            .setPositiveButton(R.string.kids_lock_ok) { _, _ ->
                if (answerView.text.toString().trim() == (left * right).toString()) {
                    onSuccess?.invoke()
                } else {
                    onFailure?.invoke()
                }
            }
            .setNegativeButton(R.string.kids_lock_cancel) { _, _ -> onFailure?.invoke() }
            .setOnCancelListener { onFailure?.invoke() }
            .show()
    }
}
