/*
 * Sets up the membership services once per process and then exposes purchase, sync, logout,
 * membership-page and more-apps entry points as static calls. init builds an Initializer, and its
 * init block fills the shared lateinit fields (applicationId, helper, pinkfongId) and configures
 * Api, Market and Headers. Purchase, sync, logout and page methods read helper or config, so init
 * must run before them. Logout asks for confirmation only when locally stored owned items include
 * a subscription. More-apps screens hand control back to the membership page through their close
 * handlers.
 */
package kr.co.sysavan.pinkfongid.membership

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import androidx.appcompat.app.AlertDialog
import kr.co.sysavan.kidslock.KidsLock
import kr.co.sysavan.moreapps.MoreApps
import kr.co.sysavan.moreapps.MoreAppsView
import kr.co.sysavan.pinkfongid.PinkfongID
import kr.co.sysavan.pinkfongid.PinkfongIDConfig
import kr.co.sysavan.pinkfongid.membership.data.Headers
import kr.co.sysavan.pinkfongid.membership.data.LogoutResult
import kr.co.sysavan.pinkfongid.membership.data.Market
import kr.co.sysavan.pinkfongid.membership.data.param.PurchaseParams
import kr.co.sysavan.pinkfongid.membership.data.param.SyncParams
import kr.co.sysavan.pinkfongid.membership.data.source.remote.Api
import kr.co.sysavan.pinkfongid.membership.helper.MembershipHelper
import kr.co.sysavan.pinkfongid.membership.helper.MembershipHelperImpl
import kr.co.sysavan.pinkfongid.membership.injection.Injector
import kr.co.sysavan.pinkfongid.membership.ui.pinkfongtv.ProductActivity
import kr.co.sysavan.sscore.SSTestMode
import kr.co.sysavan.sscore.ktx.getPackageInfoCompat

object MembershipManager {

    const val BUNDLE_KEY_USER_GROUP = "user_group"


    internal lateinit var applicationId: String
    internal lateinit var config: Config
    internal lateinit var helper: MembershipHelper

    @JvmStatic
    lateinit var pinkfongId: PinkfongID
    internal var isTest = false


    private var initializer: Initializer? = null


    @JvmStatic
    fun init(context: Context, config: Config) {
        // A repeated init call returns here, so config and helper keep the values from the first
        // successful call.
        if (this.initializer != null) return

        // If the Initializer constructor throws, initializer stays null while config is already
        // set, so a later init call runs setup again.
        this.config = config
        this.initializer = Initializer(context, config)
    }


    @JvmStatic
    fun purchaseSubs(params: PurchaseParams) {
        helper.purchase(params)
    }

    @JvmStatic
    fun purchaseInApp(params: PurchaseParams) {
        // Both purchase methods forward to the same helper.purchase, so subscription and in-app
        // purchases differ only through params.
        helper.purchase(params)
    }


    @JvmStatic
    fun getOwnedVSKUs(): List<String> {
        return helper.permissions
    }


    @JvmStatic
    fun sync(params: SyncParams) {
        helper.sync(params)
    }


    fun getMembershipPageIntent(context: Context, bundle: Bundle? = null): Intent {
        // Only the Pinkfongtv and Interactive server types map to a product screen; any other
        // server type throws IllegalArgumentException with no message.
        val activityClass = when (config.productServer) {
            is Config.Server.Pinkfongtv -> ProductActivity::class.java
            is Config.Server.Interactive -> kr.co.sysavan.pinkfongid.membership.ui.interactive.ProductActivity::class.java
            else -> throw IllegalArgumentException()
        }

        val intent = Intent(context, activityClass).apply {
            // The caller's extras are copied first, so a "screen_orientation" key in bundle is
            // overwritten by the config value put below.
            bundle?.let {
                putExtras(it)
            }

            putExtra("screen_orientation", config.isScreenVertical)
        }

        return intent
    }


    @JvmStatic
    fun startMembershipPage(activity: Activity, bundle: Bundle? = null, reqCode: Int = 0x2020) {
        val intent = getMembershipPageIntent(activity, bundle)
        // The result comes back to this activity under reqCode, which defaults to 0x2020 (8224).
        activity.startActivityForResult(intent, reqCode)
    }

    @JvmStatic
    fun showKidsLock(context: Context, onSuccess: (() -> Unit)? = null, onFailure: (() -> Unit)? = null) {
        val kidsLock = KidsLock(context, onSuccess, onFailure)
        kidsLock.show()
    }


    @JvmStatic
    fun showLogoutConfirmPopupIfNeed(activity: Activity, onCallback: ((Int) -> Unit)?) {
        // If no local item is a subscription, including when the list is empty, the logout runs at
        // once with no dialog.
        val needShowConfirm = helper.ownedItemsFromLocal.any {
            it.isSubscription
        }

        if (needShowConfirm) {
            // An activity that is finishing gets no dialog, and the logout goes ahead without
            // confirmation.
            if (activity.isFinishing) {
                logoutAndSync(onCallback)

            } else {
                // The negative button logs out and the positive button cancels. Calling dismiss
                // does not fire the cancel listener, so each path invokes onCallback exactly once.
                val dialog = AlertDialog.Builder(activity)
                    .setMessage(R.string.logout_confirm)
                    .setNegativeButton(
                        R.string.membership_do_logout
                    ) { dialog, _ ->
                        logoutAndSync(onCallback)
                        dialog.dismiss()
                    }
                    .setPositiveButton(
                        R.string.membership_cancel
                    ) { dialog, _ ->
                        onCallback?.invoke(LogoutResult.Cancel.value)
                        dialog.dismiss()
                    }
                    .setOnCancelListener {
                        onCallback?.invoke(LogoutResult.Cancel.value)
                    }
                    .create()

                dialog.show()
            }


        } else {
            logoutAndSync(onCallback)
        }
    }

    private fun logoutAndSync(onCallback: ((Int) -> Unit)?) {
        // The helper's result object is reduced to its Int value before it reaches the caller.
        helper.logoutAndSync { result ->
            onCallback?.invoke(result.value)
        }
    }


    @JvmStatic
    fun showMoreApps(activity: Activity, startMembershipPageReqCode: Int = 0x2020, onClosedMoreAppsView: (() -> Unit)? = null) {
        // Every kids-lock request from the more-apps view shows a new KidsLock dialog, and the
        // dialog's outcome is passed back through onSuccess or onFail.
        val showKidsLockDelegate = MoreAppsView.ShowKidsLockDelegate { _, _, onSuccess, onFail ->
            KidsLock(activity, { onSuccess.run() }, { onFail.run() }).show()
        }

        // Null close data counts as a plain close and calls onClosedMoreAppsView, as does any
        // close without the open-membership-page action.
        val onCloseMoreAppsHandler = MoreAppsView.OnCloseMoreAppsHandler { _, data ->
            if (data != null && data.isOpenMembershipPageAction) {
                startMembershipPage(activity, reqCode = startMembershipPageReqCode)

            } else {
                onClosedMoreAppsView?.invoke()
            }
        }

        MoreApps.showMoreAppsView(
            activity,
            showKidsLockDelegate = showKidsLockDelegate, onCloseMoreAppsHandler = onCloseMoreAppsHandler
        )
    }

    @JvmStatic
    fun showMoreAppsEx(activity: Activity, launcher: MembershipActivityResultLauncher.MembershipPage, useKidsLock: Boolean = true, onClosedMoreAppsView: (() -> Unit)? = null) {
        // The endpoint is chosen by SSTestMode, not by config.productServer.isTest, so the two
        // test switches can disagree.
        val url = if (SSTestMode.isActivated()) "https://moreapps-test.example/" else "https://moreapps.example/"

        // With useKidsLock false, the request succeeds at once and no dialog is shown.
        val showKidsLockDelegate = MoreAppsView.ShowKidsLockDelegate { _, _, onSuccess, onFail ->
            if (useKidsLock) {
                KidsLock(activity, { onSuccess.run() }, { onFail.run() }).show()

            } else {
                onSuccess.run()
            }
        }

        val onCloseMoreAppsHandler = MoreAppsView.OnCloseMoreAppsHandler { _, data ->
            if (data != null && data.isOpenMembershipPageAction) {
                // Unlike showMoreApps, the membership page opens through the caller's launcher
                // with no extras, not through startActivityForResult.
                launcher.launchMembershipPage(null)

            } else {
                onClosedMoreAppsView?.invoke()
            }
        }

        MoreApps.showMoreAppsView(
            activity, url,
            showKidsLockDelegate, onCloseMoreAppsHandler
        )
    }

    @JvmStatic
    fun cancelAll() {
        helper.cancelAll()
    }




    /**
     * All setup runs in the init block, which writes the outer object's fields as a side effect.
     */
    private class Initializer(context: Context, config: Config) {

        private val appInfo = context.packageManager.getPackageInfoCompat(context.packageName, 0)

        init {
            applicationId = appInfo.packageName
            // isTest is copied from the chosen server, not from SSTestMode.
            isTest = config.productServer.isTest

            Api.init(config)
            Market.init(context.applicationContext)
            Headers.fillDefault(appInfo)

            pinkfongId = createPinkfongId(context.applicationContext, config)

            // Only applicationContext is passed, so the use cases never hold the caller's context,
            // which may be an Activity.
            val membershipUseCase = Injector.provideMembershipUseCase(context.applicationContext)
            val productUseCase = Injector.provideProductUseCase(context.applicationContext)
            helper = MembershipHelperImpl(membershipUseCase, productUseCase)
        }


        private fun createPinkfongId(context: Context, config: Config): PinkfongID {
            // PinkfongID is itself initialized and then returned, with the test config used when
            // the product server is a test server.
            return PinkfongID.apply {
                this.initialize(
                    if (config.productServer.isTest) {
                        PinkfongIDConfig.createInstanceForTest(context.applicationContext)

                    } else {
                        PinkfongIDConfig.createInstance(context.applicationContext)
                    }
                )
            }
        }
    }
}
