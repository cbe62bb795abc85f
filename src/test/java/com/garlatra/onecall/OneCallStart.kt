/*
 * Starts HomeActivity once under Robolectric and prints the URL its web view last loaded and which
 * of three screens are visible, without asserting anything. It passes unless building the activity
 * throws, so it serves as a quick look at the startup state.
 */
package com.garlatra.onecall

import android.view.View
import android.webkit.WebView
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * Starts OneCall under Robolectric and prints what it shows: mvn -q test -Dtest=OneCallStart
 */
@RunWith(RobolectricTestRunner::class)
class OneCallStart {
    @Test
    fun start() {
        val activity = Robolectric.buildActivity(HomeActivity::class.java).setup().get()
        println("Web view loaded: " + shadowOf(activity.findViewById<WebView>(R.id.web_view)).lastLoadedUrl)
        val screens = mapOf(R.id.web_view to "web page", R.id.layout_no_internet to "no internet", R.id.layout_error to "load error")
        // Keeps only the entries whose view is VISIBLE, so several names, or none, can be printed.
        val shown = screens.filterKeys { activity.findViewById<View>(it).visibility == View.VISIBLE }
        println("Screen shown: " + shown.values.joinToString())
    }
}
