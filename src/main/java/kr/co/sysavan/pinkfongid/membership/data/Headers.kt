/*
 * A process-wide header map that Api sends on every call; fillDefault sets the app and OS entries
 * and MembershipUseCase adds X-Device-Id.
 */
package kr.co.sysavan.pinkfongid.membership.data

import android.content.pm.PackageInfo
import android.os.Build

/**
 * Headers sent with every API call.
 */
object Headers {
    val values = mutableMapOf<String, String>()

    fun fillDefault(packageInfo: PackageInfo) {
        values["X-App-Package"] = packageInfo.packageName
        values["X-App-Version"] = packageInfo.versionName.orEmpty()
        values["X-OS"] = "android"
        values["X-OS-Version"] = Build.VERSION.RELEASE
    }
}
