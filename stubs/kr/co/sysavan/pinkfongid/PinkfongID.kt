/*
 * Stand-in for the Pinkfong ID sign-in service, which can't be reached from here. It keeps the
 * signed-in id on the device; its sign-in screen (SignInActivity) takes an id and answers the
 * activity result that LoginResult.fromOnActivityResult reads.
 */
package kr.co.sysavan.pinkfongid

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import java.util.UUID

class PinkfongIDConfig private constructor(val context: Context, val isTest: Boolean) {
    companion object {
        @JvmStatic
        fun createInstance(context: Context) = PinkfongIDConfig(context.applicationContext, false)

        @JvmStatic
        fun createInstanceForTest(context: Context) = PinkfongIDConfig(context.applicationContext, true)
    }
}

object PinkfongID {
    const val EXTRA_USER_ID = "pinkfong_id.user_id"
    const val EXTRA_ERROR = "pinkfong_id.error"

    private var config: PinkfongIDConfig? = null
    private val prefs
        get() = config?.context?.getSharedPreferences("pinkfong_id_standin", Context.MODE_PRIVATE)

    /** The signed-in id; null when signed out. */
    val userID: String?
        get() = prefs?.getString("user_id", null)

    fun initialize(config: PinkfongIDConfig) {
        this.config = config
    }

    /** Opens the sign-in screen; its answer comes back to the activity's onActivityResult. */
    fun login(activity: Activity, requestCode: Int) {
        activity.startActivityForResult(Intent(activity, SignInActivity::class.java), requestCode)
    }

    fun logout() {
        prefs?.edit()?.clear()?.apply()
    }

    fun fetchAccessTokenAsync(forceRefresh: Boolean = false, callback: (AccessTokenResult) -> Unit) {
        val prefs = prefs
        val token = prefs?.getString("access_token", null)
        if (forceRefresh && token != null) {
            prefs.edit().putString("access_token", UUID.randomUUID().toString()).apply()
        }
        val result = AccessTokenResult(userID != null, prefs?.getString("access_token", null).orEmpty())
        Handler(Looper.getMainLooper()).post { callback(result) }
    }

    class AccessTokenResult(val isSuccess: Boolean, val accessToken: String)

    class LoginResult private constructor(
        val isSuccess: Boolean,
        val isAuthCancelled: Boolean,
        val errorMessageForUser: String?,
    ) {
        companion object {
            /** Signs in with the id that the sign-in screen answered. */
            @JvmStatic
            fun fromOnActivityResult(resultCode: Int, data: Intent?): LoginResult {
                val userId = data?.getStringExtra(EXTRA_USER_ID)
                return when {
                    resultCode == Activity.RESULT_OK && !userId.isNullOrBlank() -> {
                        prefs?.edit()?.putString("user_id", userId)?.putString("access_token", UUID.randomUUID().toString())?.apply()
                        LoginResult(true, false, null)
                    }
                    resultCode == Activity.RESULT_CANCELED && data?.getStringExtra(EXTRA_ERROR) == null -> LoginResult(false, true, null)
                    else -> LoginResult(false, false, data?.getStringExtra(EXTRA_ERROR) ?: "Sign-in failed")
                }
            }
        }
    }

    /** The stand-in's sign-in screen: an id and a button. */
    class SignInActivity : Activity() {
        override fun onCreate(savedInstanceState: Bundle?) {
            super.onCreate(savedInstanceState)
            val id = EditText(this).apply { hint = "Pinkfong ID" }
            val signIn = Button(this).apply {
                text = "Sign in"
                setOnClickListener {
                    setResult(RESULT_OK, Intent().putExtra(EXTRA_USER_ID, id.text.toString()))
                    finish()
                }
            }
            setContentView(LinearLayout(this).apply {
                orientation = LinearLayout.VERTICAL
                addView(id)
                addView(signIn)
            })
        }
    }
}
