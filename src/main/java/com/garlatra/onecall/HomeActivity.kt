/*
 * Hosts the app's one screen: a drawer layout around a web view with JavaScript and popup windows
 * enabled, which loads the default URL from resources on create and hands page events to
 * HomeWebViewClient and new windows to HomeWebChromeClient. Those helper classes work through this
 * activity's public fields and methods, so lastUrl, successLoadedUrl, isViewLoaded and mWebviewPop
 * are shared state. A tap on the no-internet screen comes back through webviewReload, and fixes
 * requested by getLocationUpdates reach lastLocation through HomeLocationListener.
 */
package com.garlatra.onecall

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.pm.PackageManager
import android.location.Location
import android.location.LocationManager
import android.net.ConnectivityManager
import android.os.Bundle
import android.view.View
import android.webkit.WebView
import android.widget.ProgressBar

import androidx.drawerlayout.widget.DrawerLayout
import im.delight.android.webview.AdvancedWebView

class HomeActivity : Activity() {
    lateinit var defaultURL: String
    lateinit var lastUrl: String
    var successLoadedUrl: String? = null
    var isViewLoaded = false
    var mWebviewPop: WebView? = null
    var lastLocation: Location? = null
    /**
     * One listener instance for the activity's whole life, so every getLocationUpdates call
     * registers the same object.
     */
    private val locationListener = HomeLocationListener(this)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_home)
        defaultURL = getString(R.string.default_url)
        // Starts equal to the default so that a retry before any navigation reloads the start
        // page.
        lastUrl = defaultURL
        val drawerLayout = findViewById<DrawerLayout>(R.id.drawer_layout)
        findViewById<View>(R.id.drawer_close).setOnClickListener(DrawerCloseClickListener(drawerLayout))
        findViewById<View>(R.id.layout_no_internet).setOnClickListener(NoInternetClickListener(this))
        val webView = findViewById<AdvancedWebView>(R.id.web_view)
        webView.settings.javaScriptEnabled = true
        webView.settings.javaScriptCanOpenWindowsAutomatically = true
        // With multiple windows supported, window.open from the page reaches
        // HomeWebChromeClient.onCreateWindow instead of replacing the current page.
        webView.settings.setSupportMultipleWindows(true)
        webView.webViewClient = HomeWebViewClient(this)
        webView.webChromeClient = HomeWebChromeClient(this)
        webView.loadUrl(defaultURL)
    }

    fun isNetworkAvailable(context: Context): Boolean {
        val connectivityManager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        // No active network gives null here, and the == true check turns that null into false.
        return connectivityManager.activeNetworkInfo?.isConnected == true
    }

    fun showLoader() {
        findViewById<ProgressBar>(R.id.loader).visibility = View.VISIBLE
    }

    fun hideLoader() {
        findViewById<ProgressBar>(R.id.loader).visibility = View.GONE
    }

    /**
     * Loads the last URL again once the network is back; offline the no-internet screen stays
     */
    fun webviewReload() {
        if (isNetworkAvailable(this)) {
            findViewById<View>(R.id.layout_no_internet).visibility = View.GONE
            val webView = findViewById<AdvancedWebView>(R.id.web_view)
            webView.visibility = View.VISIBLE
            webView.loadUrl(lastUrl)
        }
    }

    fun getLocationUpdates() {
        if (checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            // This branch only asks; no updates are registered until a later call finds the
            // permission granted.
            requestPermissions(arrayOf(Manifest.permission.ACCESS_FINE_LOCATION), LOCATION_PERMISSION_REQUEST)
        } else {
            val locationManager = getSystemService(Context.LOCATION_SERVICE) as LocationManager
            // Zero interval and zero distance ask for every fix the GPS provider reports.
            locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0L, 0f, locationListener)
        }
    }

    companion object {
        const val LOCATION_PERMISSION_REQUEST = 1
    }
}
