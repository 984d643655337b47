package kr.co.sysavan.pinkfongid.membership.ui

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.webkit.WebView
import androidx.appcompat.app.AppCompatActivity
import kr.co.sysavan.kidslock.KidsLock

/**
 * Shows a web page (terms, the store) in the app.
 */
class CustomTabWebActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val webView = WebView(this)
        setContentView(webView)
        intent.getStringExtra(EXTRA_URL)?.let { webView.loadUrl(it) }
    }

    companion object {
        const val EXTRA_URL = "url"

        /** Opens url once the parental lock is passed; without an activity no lock can show. */
        fun showKidsLockAndStart(url: String, activity: Activity?) {
            activity ?: return
            KidsLock(activity, {
                activity.startActivity(Intent(activity, CustomTabWebActivity::class.java).putExtra(EXTRA_URL, url))
            }).show()
        }
    }
}
