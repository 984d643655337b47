package kr.co.sysavan.pinkfongid.membership

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.result.ActivityResult
import androidx.activity.result.contract.ActivityResultContracts

/**
 * Launchers that the host registers (before its activity starts) to open membership screens for a
 * result.
 */
class MembershipActivityResultLauncher {
    class MembershipPage(private val activity: ComponentActivity, onResult: (ActivityResult) -> Unit = {}) {
        private val launcher = activity.registerForActivityResult(ActivityResultContracts.StartActivityForResult(), onResult)

        fun launchMembershipPage(bundle: Bundle?) {
            launcher.launch(MembershipManager.getMembershipPageIntent(activity, bundle))
        }
    }
}
