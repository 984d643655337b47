/*
 * Stand-in for Google Play services' ConnectionResult (no Play services on these machines): the
 * codes GoogleApiAvailability answers.
 */
package com.google.android.gms.common

object ConnectionResult {
    const val SUCCESS = 0
    const val SERVICE_MISSING = 1
}
