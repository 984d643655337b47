/*
 * Adds view helpers: two overloads that open a URL behind the kids lock, and one that enlarges a
 * view's touch area.
 */
package kr.co.sysavan.pinkfongid.membership.ui.view

import android.app.Activity
import android.graphics.Rect
import android.view.TouchDelegate
import android.view.View
import kr.co.sysavan.pinkfongid.membership.ui.CustomTabWebActivity
import kr.co.sysavan.pinkfongid.membership.util.getString

internal fun View.onClickUrlWithKidsLock(urlRes: Int) {
	// The string is resolved once, when the listener is set, not on each click.
	onClickUrlWithKidsLock(getString(context, urlRes))
}

internal fun View.onClickUrlWithKidsLock(url: String) {
	setOnClickListener {
		CustomTabWebActivity.showKidsLockAndStart(url, context as? Activity)
	}
}

internal fun View.increaseTouchScale(touchArea: Int) {
	val parentView = parent as View
	// Posted so the hit rect is read after layout. For example, touchArea 10 turns a 40×40 view
	// into a 60×60 target. The parent holds one delegate, so a later call replaces it.
	parentView.post {
		val rect = Rect().also {
			getHitRect(it)
			it.top -= touchArea
			it.bottom += touchArea
			it.left -= touchArea
			it.right += touchArea
		}
		parentView.touchDelegate = TouchDelegate(rect, this)
	}
}
