/*
 * Maps a request State to an error dialog or a toast. show routes each State to one of four
 * non-cancelable dialogs or, for UnknownError, to a toast only. Dialog buttons report a Case
 * through the optional callback and then dismiss.
 */
package kr.co.sysavan.pinkfongid.membership.ui.dialog

import android.content.Context
import androidx.appcompat.app.AlertDialog
import kr.co.sysavan.pinkfongid.membership.MembershipManager
import kr.co.sysavan.pinkfongid.membership.R
import kr.co.sysavan.pinkfongid.membership.data.State
import kr.co.sysavan.pinkfongid.membership.util.getString
import kr.co.sysavan.pinkfongid.membership.util.toast

// HTTP 요청 실패나 에러 발생시 보여주는 다이얼로그
object StateDialogFactory : DialogFactory<StateDialogFactory.Params> {

    /**
     * callback may be null, in which case the buttons only dismiss the dialog.
     */
    data class Params(
        val context: Context,
        val state: State,
        val callback: ((Case) -> Unit)? = null
    ) : DialogFactory.Params

    /**
     * Confirm comes from the single-button dialogs. Cancel and Retry come from the close and retry
     * buttons of the two-button dialogs.
     */
    enum class Case {
        Confirm,
        Cancel,
        Retry
    }

    override fun show(params: Params) {
        // In test mode the raw state is toasted first, so UnknownError in test mode produces two
        // toasts.
        if (MembershipManager.isTest) {
            toast(params.context, params.state.toString())
        }
        when (params.state) {
            // These four states share one server-error dialog offering close or retry.
            State.ServerError, State.HttpBadRequest, State.HttpRequestUnauthorized, State.HttpRequestTimeout -> createServerErrorDialog(
                params
            )
            State.NotConnectedToInternet -> createUnknownHostDialog(params)
            State.RetryOver -> createRetryOverDialog(params)
            // UnknownError shows only a toast, so the callback is never invoked for it.
            State.UnknownError -> toast(params.context, if (MembershipManager.isTest) "State dialog error. " + params.state else getString(
                params.context,
                R.string.membership_http_server_error
            ))
            else -> createEtcErrorDialog(params)
        }
    }

    private fun createServerErrorDialog(params: Params) {
        val alertDialog = AlertDialog.Builder(params.context)
            .setMessage(R.string.membership_http_server_error)
            .setNegativeButton(R.string.membership_close) { dialog, _ ->
                params.callback?.invoke(Case.Cancel)
                dialog.dismiss()
            }
            .setPositiveButton(R.string.membership_retry) { dialog, _ ->
                params.callback?.invoke(Case.Retry)
                dialog.dismiss()
            }
            .setCancelable(false)
            .create()
        alertDialog.showAndHideSystemUI()
    }

    private fun createUnknownHostDialog(params: Params) {
        // No retry is offered for lost connectivity or for exhausted retries; the single button
        // reports Confirm.
        val alertDialog = AlertDialog.Builder(params.context)
            .setMessage(R.string.membership_unknown_host)
            .setNegativeButton(R.string.membership_confirm) { dialog, _ ->
                params.callback?.invoke(Case.Confirm)
                dialog.dismiss()
            }
            .setCancelable(false)
            .create()
        alertDialog.showAndHideSystemUI()
    }

    private fun createRetryOverDialog(params: Params) {
        val alertDialog = AlertDialog.Builder(params.context)
            .setMessage(R.string.membership_http_retry_over)
            .setNegativeButton(R.string.membership_confirm) { dialog, _ ->
                params.callback?.invoke(Case.Confirm)
                dialog.dismiss()
            }
            .setCancelable(false)
            .create()
        alertDialog.showAndHideSystemUI()
    }

    /**
     * Every State not listed in show lands here. It offers the same close/retry choice as the
     * server-error dialog, but with a generic message.
     */
    private fun createEtcErrorDialog(params: Params) {
        val alertDialog = AlertDialog.Builder(params.context)
            .setMessage(R.string.membership_unknown_error)
            .setNegativeButton(R.string.membership_close) { dialog, _ ->
                params.callback?.invoke(Case.Cancel)
                dialog.dismiss()
            }
            .setPositiveButton(R.string.membership_retry) { dialog, _ ->
                params.callback?.invoke(Case.Retry)
                dialog.dismiss()
            }
            .setCancelable(false)
            .create()
        alertDialog.showAndHideSystemUI()
    }
}
