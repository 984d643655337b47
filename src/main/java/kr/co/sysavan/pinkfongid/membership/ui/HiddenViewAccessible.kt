package kr.co.sysavan.pinkfongid.membership.ui

/** An activity that can show the hidden test screen. */
interface HiddenViewAccessible {
    fun showHiddenView()
}
