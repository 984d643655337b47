package kr.co.sysavan.sscore.ktx

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.view.WindowManager
import androidx.appcompat.app.AlertDialog
import kr.co.sysavan.sscore.SSShared

val Context.packageInfo: PackageInfo
    get() = packageManager.getPackageInfoCompat(packageName, 0)

fun PackageManager.getPackageInfoCompat(packageName: String, flags: Int): PackageInfo =
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
        getPackageInfo(packageName, PackageManager.PackageInfoFlags.of(flags.toLong()))
    } else {
        @Suppress("DEPRECATION")
        getPackageInfo(packageName, flags)
    }

/**
 * True when this uri opens an activity of this app.
 */
fun Uri.isMyUrlScheme(): Boolean {
    val context = SSShared.appctx
    val info = Intent(Intent.ACTION_VIEW, this).resolveActivity(context.packageManager)
    return info?.packageName == context.packageName
}

/**
 * Opens this uri with ACTION_VIEW; false when nothing handles it.
 */
fun Uri.launch(): Boolean {
    val context = SSShared.appctx
    val intent = Intent(Intent.ACTION_VIEW, this).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
    if (intent.resolveActivity(context.packageManager) == null) {
        return false
    }
    return kotlin.runCatching { context.startActivity(intent) }.isSuccess
}

/**
 * Shows the dialog without letting it reset the activity's system UI (e.g. immersive mode): the
 * window stays unfocusable until it has copied the activity's flags.
 */
@Suppress("DEPRECATION")
fun AlertDialog.showWithCurrentSystemUI(activity: Activity) {
    val window = window
    window?.setFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE)
    show()
    window?.decorView?.systemUiVisibility = activity.window.decorView.systemUiVisibility
    window?.clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE)
}
