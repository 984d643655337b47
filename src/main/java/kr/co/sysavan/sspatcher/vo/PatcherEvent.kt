package kr.co.sysavan.sspatcher.vo

import android.graphics.Rect
import java.io.File

/**
 * An event the patcher shows as a popup: an alert, or a downloaded image with OK and close click
 * areas given in the image's own pixel coordinates.
 */
data class PatcherEvent(val dialog: EventDialog) {

    data class EventDialog(
        val type: Type,
        val title: String = "",
        val message: String = "",
        val okBtn: String = "",
        val closeBtn: String = "",
        val imageDownloadElement: DownloadElement? = null,
        val imageOk: Rect? = null,
        val imageClose: Rect? = null,
    ) {
        enum class Type {
            Alert,
            Image,
        }
    }

    data class DownloadElement(val file: File)
}
