/*
 * Publishes the application context as the static appContext in onCreate; reading it earlier
 * throws, since it is lateinit.
 */
package com.garlatra.onecall

import android.app.Application
import android.content.Context

class OneCallApplication : Application() {
    override fun onCreate() {
        super.onCreate()
        appContext = applicationContext
    }

    companion object {
        lateinit var appContext: Context
    }
}
