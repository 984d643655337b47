/*
 * Stand-in for Firebase Cloud Messaging's client (Google's push server can't be reached here): the
 * token is made once per install, kept in the app's preferences, and given back after that.
 */
package com.google.firebase.messaging

import android.content.Context
import com.google.android.gms.tasks.Task
import java.util.UUID
import kr.co.sysavan.sscore.SSShared

class FirebaseMessaging private constructor() {
    fun getToken(): Task<String> = Task.completed {
        val prefs = SSShared.appctx.getSharedPreferences("firebase_messaging_standin", Context.MODE_PRIVATE)
        prefs.getString("token", null) ?: UUID.randomUUID().toString().also {
            prefs.edit().putString("token", it).apply()
        }
    }

    companion object {
        private val instance = FirebaseMessaging()

        @JvmStatic
        fun getInstance(): FirebaseMessaging = instance
    }
}
