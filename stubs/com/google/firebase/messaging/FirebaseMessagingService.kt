/*
 * Stand-in for Firebase Cloud Messaging's service base class (Google's push server can't be
 * reached here): the system hands it refreshed tokens through onNewToken.
 */
package com.google.firebase.messaging

import android.app.Service
import android.content.Intent
import android.os.IBinder

open class FirebaseMessagingService : Service() {
    open fun onNewToken(token: String) {}

    override fun onBind(intent: Intent?): IBinder? = null
}
