/*
 * Stand-in for Google Play services' GoogleApiAvailability (no Play services on these machines):
 * the device is taken to have them unless `status` says otherwise.
 */
package com.google.android.gms.common

import android.content.Context

class GoogleApiAvailability private constructor() {
    fun isGooglePlayServicesAvailable(context: Context): Int = status

    companion object {
        /** The answer of isGooglePlayServicesAvailable, e.g. ConnectionResult.SERVICE_MISSING. */
        @JvmStatic
        var status = ConnectionResult.SUCCESS

        private val instance = GoogleApiAvailability()

        @JvmStatic
        fun getInstance(): GoogleApiAvailability = instance
    }
}
