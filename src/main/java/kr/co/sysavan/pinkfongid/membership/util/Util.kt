/*
 * Short-toast helpers in which every overload ends in Toast.makeText, plus a login check on
 * PinkfongID and numbered request codes.
 */
@file:JvmName("MembershipUtil")

package kr.co.sysavan.pinkfongid.membership.util

import android.content.Context
import android.widget.Toast
import androidx.annotation.StringRes
import kr.co.sysavan.pinkfongid.PinkfongID

fun toast(context: Context, text: String) {
    Toast.makeText(context, text, Toast.LENGTH_SHORT).show()
}

fun toast(context: Context, @StringRes resId: Int) {
    toast(context, context.getString(resId))
}

/**
 * The JvmName annotations keep the Java names apart, since each extension would otherwise compile
 * to the same static signature as the top-level toast it calls.
 */
@JvmName("toastText")
fun Context.toast(text: String) = toast(this, text)

@JvmName("toastRes")
fun Context.toast(@StringRes resId: Int) = toast(this, resId)

fun getString(context: Context, @StringRes resId: Int): String = context.getString(resId)

val PinkfongID.isLoggedIn: Boolean
    get() = userID != null

enum class RequestCode(val code: Int) {
    Login(0x3031),
    LoginAndPurchase(0x3032),
}
