package kr.co.sysavan.moreapps

import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.JavascriptInterface
import android.webkit.WebChromeClient
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.view.ViewCompat
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.ProcessLifecycleOwner

import kr.co.sysavan.moreapps.databinding.MoreappsViewBinding
import kr.co.sysavan.sscore.SSMarket
import kr.co.sysavan.sscore.SSShared
import kr.co.sysavan.sscore.SSTimeLapseChecker
import kr.co.sysavan.sscore.ktx.packageInfo
import kr.co.sysavan.sscore.ktx.isMyUrlScheme
import kr.co.sysavan.sscore.ktx.launch
import kr.co.sysavan.sscore.support.ui.hasLeftTopCutoutHole

import org.json.JSONObject

import wendu.dsbridge.clone.DWebView

/**
 * 더 알아보기 기능 웹서비스를 WebView로 표시하는 맨 앞쪽 View
 *
 * 웹페이지와 interaction 지원
 * - 웹페이지쪽에서 어떤 button을 눌러서 이 View를 없애거나, 다른 app 을 실행하게 하거나, 다른 page 를 열 수 있다.
 */
class MoreAppsView : ConstraintLayout {

    private val clickTimeLapse = SSTimeLapseChecker()
    private var checkAppInfoOnResume: JSONObject? = null
    private val jsApi = JsApi()
    private val activityOnResumeChecker = ActivityOnResumeChecker()
    private val ssmarket = SSMarket.getMyMarket()
    private var needKidsLock = true

    /**
     * 더알아보기 페이지의 최초 연결 url
     */
    var startUrl = ""

    /**
     * 더알아보기 페이지 안의 web page와 interaction 지원 js api
     */
    inner class JsApi {
        private fun getValueFromAppInfo(appInfo: JSONObject, key: String): String {
            val defaultValue = appInfo.optString(key)
            val infoKey = "${ssmarket.value}_${key}"
            return appInfo.optString(infoKey, defaultValue)
        }

        fun getUrlSchemeFromAppInfo(appInfo: JSONObject, tryAddHost: Boolean): String {
            var urlScheme = getValueFromAppInfo(appInfo, "url_scheme")
            if (urlScheme.isBlank()) {
                return ""
            }

            if (!urlScheme.contains("://")) {
                // host 없이 scheme만 적혀 있으면 host를 더 넣어주자
                urlScheme += if (tryAddHost) "://api" else "://"
            } else if (urlScheme.endsWith("://") && tryAddHost) {
                // host 에 api를 넣자
                urlScheme += "api"
            }
            return urlScheme
        }

        /**
         * 웹에서 호출하면 host app 정보 (market과 os)를 전달
         */
        @JavascriptInterface
        fun getHostSystemInfo(msg: Any?): JSONObject {
            val versionName: String = SSShared.appctx.packageInfo.versionName
            return JSONObject().apply {
                put("market", ssmarket.value)
                put("os", "android")
                put("os_version", Build.VERSION.RELEASE.toString())
                put("model", Build.MODEL)
                put("app_bundle_or_pkg", context.packageName)
                put("app_version", versionName)
            }
        }

        /**
         * 특정 app의 설치 여부 반환.
         *
         * 실제 설치 여부 확인은 url scheme으로 한다.
         *
         * @param appInfo json data 에서 참조할 key: url_scheme, 특정 market용 url_scheme은 market 이름에 따라 아래 key 중 하나로 조회한다.
         *   - appstore_url_scheme
         */
        @JavascriptInterface
        fun checkAppInstalled(appInfo: Any): Boolean {
            return kotlin.runCatching {
                (appInfo as JSONObject).run {
                    sequenceOf(false, true)
                        .map { tryAddHost -> getUrlSchemeFromAppInfo(this, tryAddHost) } // url_scheme 얻기
                        .filter { urlScheme ->
                            urlScheme.isNotBlank() &&
                                Intent(Intent.ACTION_VIEW, Uri.parse(urlScheme))
                                    .resolveActivity(SSShared.appctx.packageManager) != null
                        } // 탈락 조건
                        .any()
                }
            }.getOrDefault(false)
        }

        /**
         * 특정 app이 설치되어 있으면, 실행하고, 설치되어 있지 않으면, 설치시킨다.
         *
         * 실제 설치 여부 확인은 url scheme으로 한다.
         * url scheme으로 실행하지 못하면, appInfo 의 store_id 로 해당 store 페이지를 연다.
         *
         * @param appInfo json data 에서 참조할 key:
         *   - url_scheme: app 실행을 위한 url_scheme.
         *   - store_id: market에서 참조할 app id
         *   - 특정 market용 참조 key 사용 가능
         */
        @JavascriptInterface
        fun installOrLaunchApp(appInfo: Any) {
            if (!clickTimeLapse.isElapsed(DOUBLE_CLICK_INTERVAL)) {
                // double click 방지
                return
            }
            clickTimeLapse.resetByNow()

            showKidsLockIfFirst("installOrLaunchApp") { // 아동보호 잠금
                val data = (appInfo as? JSONObject) ?: return@showKidsLockIfFirst

                val launchableUri = sequenceOf(false, true)
                    .map { tryAddHost -> getUrlSchemeFromAppInfo(data, tryAddHost) } // 실행가능 uri 생성
                    .filter { it.isNotBlank() } // 실행가능 uri로서 탈락 조건
                    .map { Uri.parse(it) } // uri 변환
                    .filter { !it.scheme.isNullOrBlank() } // uri로서 파라미터 추가 탈락 조건
                    .firstOrNull()

                if (launchableUri?.isMyUrlScheme() == true) {
                    // 더알아보기를 호출한 곳과 동일한 app이면 아무 일도 하지 않는다.
                    return@showKidsLockIfFirst
                }

                if (launchableUri?.launch() == true) {
                    // 이미 설치된 app url_scheme으로 app 실행 성공
                    return@showKidsLockIfFirst
                }

                val storeId = getValueFromAppInfo(data, "store_id")
                if (storeId.isNotBlank()) {
                    // 미설치 app은 store page 열기
                    val params = SSMarket.UTMParams().apply {
                        utmSource = SSMarket.UTMParams.utmSourceFromPackageName
                        utmMedium = "moreapps"
                    }
                    val launched = SSMarket.launchMarketAndOpenAppPage(ssmarket, storeId, true, params)
                    // OnResume에서 refreshApp() 호출하기 위해 checkAppInfoOnResume 기록.
                    // store page도 안열리면 refreshApp() 호출할 필요가 없겠지.
                    checkAppInfoOnResume = if (launched) data else null
                }
            }
        }

        /**
         * 주어진 url 열기.
         */
        @JavascriptInterface
        fun openUrl(appInfo: Any?) {
            if (!clickTimeLapse.isElapsed(DOUBLE_CLICK_INTERVAL)) {
                // double click 방지
                return
            }

            showKidsLockIfFirst("openUrl") {
                val uri = Uri.parse(appInfo as String)
                uri.launch()
            }
            clickTimeLapse.resetByNow()
        }

        /**
         * 더알아보기 페이지를 닫는다. (=이 MoreAppsView를 부모 화면에서 없애기)
         *
         * 동작이 수행되었으면 true, 아니면 false
         */
        @JavascriptInterface
        fun closePage(nextAction: Any?): Boolean {
            if (!clickTimeLapse.isElapsed(DOUBLE_CLICK_INTERVAL)) {
                // double click 방지
                return false
            }

            MoreApps.logger.debug("closePage ${nextAction}")

            fun Any?.fillNextActionBundle(bundle: Bundle): Boolean {
                return when (this) {
                    is JSONObject -> {
                        // map form
                        keys().forEach { k ->
                            val v = getString(k)
                            bundle.putString(k, v)
                        }
                        true
                    }
                    is String -> {
                        // 그냥 action key로
                        bundle.putString("action", this)
                        true
                    }
                    else -> {
                        // 그외에는 무시
                        false
                    }
                }
            }

            val bundle = Bundle()
            if (nextAction.fillNextActionBundle(bundle)) {
                finishMoreApps(MoreAppsNextActionData(bundle))
            } else {
                finishMoreApps(null)
            }
            clickTimeLapse.resetByNow()
            return true
        }
    }

    inner class ActivityOnResumeChecker : DefaultLifecycleObserver {
        override fun onResume(owner: LifecycleOwner) {
            super.onResume(owner)

            checkAppInfoOnResume?.let { appInfo ->
                if (jsApi.checkAppInstalled(appInfo))
                    binding.dwebview.callHandler("refreshApp", arrayOf(appInfo))
                checkAppInfoOnResume = null
            }
        }
    }

    private val binding: MoreappsViewBinding
    var onCloseMoreAppsHandler: OnCloseMoreAppsHandler? = null

    var showKidsLockDelegate: ShowKidsLockDelegate? = null

    fun interface OnCloseMoreAppsHandler {
        /**
         * final example
         *   nextAction = null
         *   nextAction = MoreAppsNextActionData(Bundle().apply { putString("action", "apps") })
         *   nextAction = MoreAppsNextActionData(Bundle().apply { putString("m1_id", "Math"); putString("m2_id", "Equation"); putString("m3_id", "Plus") })
         * 값 null이면 그냥 MoreAppsView를 제거만 한다.
         *
         * @param view 그래도 참조가 필요할 수도 있으니
         */
        fun onCloseMoreApps(view: MoreAppsView, nextAction: MoreAppsNextActionData?)
    }


    fun interface ShowKidsLockDelegate {
        /**
         * 더알아보기에서 이동 갈 때, 띄울 아동보호 울타리 표시 요청.
         *
         * @param method 요청자 식별자
         * @param onSuccess 울타리를 무사히 통과했을 때 거치는 경로
         * @param onFail 울타리에서 통과 못했을 때 거치는 경로
         */
        fun showKidsLockForMoreApps(moreAppsView: MoreAppsView, method: String, onSuccess: Runnable, onFail: Runnable)
    }

    @JvmOverloads
    constructor(context: Context, attrs: AttributeSet? = null, defStyle: Int = 0) : super(
        context,
        attrs,
        defStyle
    ) {
        isFocusableInTouchMode = true

        binding = MoreappsViewBinding.inflate(LayoutInflater.from(context), this, true)

        binding.close.setOnClickListener {
            finishMoreApps(null)
        }

        binding.networkErrorLayout.visibility = View.GONE
        binding.dwebview.apply {
            webViewClient = MoreAppsWebViewClient()
            addJavascriptObject(jsApi, null)
            webChromeClient = object : WebChromeClient() {
                override fun onProgressChanged(view: WebView?, newProgress: Int) {
                    super.onProgressChanged(view, newProgress)
                    binding.progressBar.progress = if (newProgress == 100) 0 else newProgress
                }
            }
        }

        binding.retry.setOnClickListener {
            binding.dwebview.loadUrl(startUrl)
        }

        ViewCompat.setOnApplyWindowInsetsListener(binding.toolbarLayout) { view, insets ->
            insets.displayCutout?.run {
                view.setPadding(
                    if (hasLeftTopCutoutHole(this@run, context)) safeInsetLeft else 0,
                    view.paddingTop,
                    view.paddingRight,
                    view.paddingBottom
                )
            }
            return@setOnApplyWindowInsetsListener insets
        }
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()

        MoreApps.logger.debug("onAttachedToWindow")
        ProcessLifecycleOwner.get().lifecycle.addObserver(activityOnResumeChecker)

        binding.dwebview.loadUrl(startUrl)
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()

        MoreApps.logger.debug("onDetachedFromWindow")
        ProcessLifecycleOwner.get().lifecycle.removeObserver(activityOnResumeChecker)
    }

    /**
     * 더알아보기 화면을 사라지게 한다.
     */
    fun dismiss() {
        if (parent != null) {
            (parent as? ViewGroup)?.apply {
                removeView(this@MoreAppsView)
            }
        }
    }

    /**
     * 더알아보기 화면 사라지게 하는 거 + 후속 callback 처리 (nextAction)
     *
     * @param nextAction final format
     *   nextAction = null
     *   nextAction = MoreAppsNextActionData(Bundle().apply { putString("action", "apps") })
     *   nextAction = MoreAppsNextActionData(Bundle().apply { putString("m1_id", "Math"); putString("m2_id", "Equation"); putString("m3_id", "Plus") })
     */
    fun finishMoreApps(nextAction: MoreAppsNextActionData?) {
        post {
            // ensure that it's executed on MAIN Thread.
            onCloseMoreAppsHandler?.onCloseMoreApps(this@MoreAppsView, nextAction) ?: dismiss()
        }
    }

    /**
     * 처음 요청이라면 먼저 아동보호 울타리를 보여준다.
     */
    fun showKidsLockIfFirst(methodName: String, completeBlock: Runnable) {
        post {
            showKidsLockDelegate?.run {
                if (needKidsLock) {
                    showKidsLockForMoreApps(
                        this@MoreAppsView,
                        methodName,
                        {
                            // onSuccess
                            needKidsLock = false
                            requestFocus()
                            completeBlock.run()
                        },
                        {
                            // onFail
                            requestFocus()
                        }
                    )
                    return@post
                }
            }

            // 아동보호 울타리를 쓰지 않거나, 이미 통과한 경우다.
            completeBlock.run()
        }
    }

    private inner class MoreAppsWebViewClient : WebViewClient() {

        override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
            super.onPageStarted(view, url, favicon)

            if (url != "about:blank") {
                binding.networkErrorLayout.visibility = View.GONE
            }
        }

        override fun onReceivedError(
            view: WebView?,
            request: WebResourceRequest?,
            error: WebResourceError?
        ) {
            super.onReceivedError(view, request, error)
            // An image or script of the page that fails leaves the page as it is.
            if (request?.isForMainFrame == false) return

            binding.dwebview.loadUrl("about:blank")
            binding.networkErrorLayout.visibility = View.VISIBLE
        }

        override fun shouldOverrideUrlLoading(
            view: WebView?,
            request: WebResourceRequest?
        ): Boolean {
            return false
        }
    }

    companion object {
        private const val DOUBLE_CLICK_INTERVAL = 2f
    }
}
