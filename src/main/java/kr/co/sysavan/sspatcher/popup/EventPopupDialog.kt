package kr.co.sysavan.sspatcher.popup

import kr.co.sysavan.sspatcher.vo.PatcherEvent

interface EventPopupDialog {
    /**
     * Shows the event; false when it can't be shown. onPopupClosed tells whether OK closed it.
     */
    fun show(event: PatcherEvent, onPopupClosed: (isOkClick: Boolean) -> Unit): Boolean

    fun dismiss()
}
