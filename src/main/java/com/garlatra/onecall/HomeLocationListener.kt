/*
 * Keeps only the newest fix, overwriting the activity's lastLocation on every location update.
 */
package com.garlatra.onecall

import android.location.Location
import android.location.LocationListener

internal class HomeLocationListener(val activity: HomeActivity) : LocationListener {
    override fun onLocationChanged(location: Location) {
        activity.lastLocation = location
    }
}
