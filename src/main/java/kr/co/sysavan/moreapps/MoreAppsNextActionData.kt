package kr.co.sysavan.moreapps

import android.os.Bundle

/**
 * What the more-apps page asked for when it closed, e.g. action=membership.
 */
class MoreAppsNextActionData(val bundle: Bundle) {
    val isOpenMembershipPageAction: Boolean
        get() = bundle.getString("action") == ACTION_MEMBERSHIP

    companion object {
        const val ACTION_MEMBERSHIP = "membership"
    }
}
