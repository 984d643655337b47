/*
 * Stand-in for the Unity engine's UnityPlayer, which only a Unity build has: UnitySendMessage keeps
 * what it was sent, for the host to read.
 */
package com.unity3d.player

object UnityPlayer {
    data class Message(val gameObject: String, val method: String, val message: String)

    /** The messages sent to Unity, oldest first. */
    @JvmStatic
    val sent = mutableListOf<Message>()

    @JvmStatic
    fun UnitySendMessage(gameObject: String, method: String, message: String) {
        synchronized(sent) { sent += Message(gameObject, method, message) }
    }
}
