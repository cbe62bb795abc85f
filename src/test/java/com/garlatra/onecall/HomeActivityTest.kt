/*
 * Drives HomeActivity under Robolectric by calling its web clients' callbacks directly with
 * hand-made requests and errors, then checking which views are visible, which URL the web view
 * last loaded, which intents were started and what the activity fields hold. JUnit builds a new
 * instance for each test, so each test gets a freshly set-up activity, web view and client.
 * Shadows stand in for connectivity, the package manager, permissions, location and the main
 * looper, so time and network state move only when a test moves them. started() consumes one
 * recorded intent per call, so intents must be read in the order they were started.
 */
package com.garlatra.onecall

import android.Manifest
import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.location.Location
import android.location.LocationManager
import android.net.ConnectivityManager
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.view.Gravity
import android.view.View
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.drawerlayout.widget.DrawerLayout
import im.delight.android.webview.AdvancedWebView
import java.time.Duration
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class HomeActivityTest {
    /**
     * setup() runs create, start and resume, so onCreate has already loaded the default URL before
     * any test body runs.
     */
    private val activity = Robolectric.buildActivity(HomeActivity::class.java).setup().get()
    private val webView = activity.findViewById<AdvancedWebView>(R.id.web_view)
    /**
     * The client installed by onCreate, read back from the shadow so tests can call its callbacks
     * directly.
     */
    private val client = shadowOf(webView).webViewClient
    private val site = "https://www.example.com/news"

    /**
     * A fixed GET request with a gesture; passing mainFrame false imitates a subresource such as
     * an image, which the error test uses to show that the page is left alone.
     */
    private fun request(url: String, mainFrame: Boolean = true) = object : WebResourceRequest {
        override fun getUrl() = Uri.parse(url)
        override fun isForMainFrame() = mainFrame
        override fun isRedirect() = false
        override fun hasGesture() = true
        override fun getMethod() = "GET"
        override fun getRequestHeaders() = emptyMap<String, String>()
    }

    /**
     * Every error carries ERROR_UNKNOWN and differs only in its description, so the differing
     * outcomes in loadErrorsHideReloadOrGoBack come from the text alone.
     */
    private fun error(description: String) = object : WebResourceError() {
        override fun getErrorCode() = WebViewClient.ERROR_UNKNOWN
        override fun getDescription() = description
    }

    /**
     * True only for VISIBLE; both INVISIBLE and GONE count as not shown.
     */
    private fun shows(id: Int) = activity.findViewById<View>(id).visibility == View.VISIBLE

    /**
     * Removes and returns the oldest recorded intent, or null once none is left.
     */
    private fun started() = shadowOf(activity).nextStartedActivity

    /**
     * Registers a fake app com.example.<scheme> with a default, browsable filter for the action
     * and scheme, so that intents for that scheme resolve; handles(ACTION_VIEW, "market") makes
     * market: links openable.
     */
    private fun handles(action: String, scheme: String) {
        val filter = IntentFilter(action)
        filter.addCategory(Intent.CATEGORY_DEFAULT)
        filter.addCategory(Intent.CATEGORY_BROWSABLE)
        filter.addDataScheme(scheme)
        shadowOf(activity.packageManager).addActivityIfNotPresent(ComponentName("com.example.$scheme", "Main"))
        shadowOf(activity.packageManager).addIntentFilterForActivity(ComponentName("com.example.$scheme", "Main"), filter)
    }

    @Test
    fun startLoadsTheSiteThroughHomeWebViewClient() {
        assertTrue(activity.application is OneCallApplication)
        assertTrue(client is HomeWebViewClient)
        assertEquals(activity.getString(R.string.default_url), shadowOf(webView).lastLoadedUrl)
        assertTrue(shows(R.id.web_view))
    }

    @Test
    fun siteAndSignInLinksStayInTheWebViewWithTheLoader() {
        // The loader is hidden first so that seeing it VISIBLE afterwards proves the call itself
        // showed it.
        activity.hideLoader()
        assertFalse(client.shouldOverrideUrlLoading(webView, "https://accounts.google.com/signin"))
        assertTrue(shows(R.id.loader))
        activity.hideLoader()
        assertFalse(client.shouldOverrideUrlLoading(webView, request(site)))
        assertTrue(shows(R.id.loader))
        // the page already loaded is left alone
        activity.hideLoader()
        activity.successLoadedUrl = site
        assertFalse(client.shouldOverrideUrlLoading(webView, request(site)))
        assertFalse(shows(R.id.loader))
    }

    @Test
    fun telSmsAndMailtoLinksOpenTheirApps() {
        // A true return means the web view does not load the link itself; the app is opened
        // through the started intent instead.
        assertTrue(client.shouldOverrideUrlLoading(webView, request("tel:5550100")))
        val dial = started()
        assertEquals(Intent.ACTION_DIAL, dial.action)
        assertEquals("tel:5550100", dial.dataString)
        assertTrue(client.shouldOverrideUrlLoading(webView, request("sms:5550100")))
        val sms = started()
        assertEquals(Intent.ACTION_SENDTO, sms.action)
        assertEquals("sms:5550100", sms.dataString)
        // The mailto query is split into separate extras: the address becomes EXTRA_EMAIL, cc
        // becomes EXTRA_CC and subject becomes EXTRA_SUBJECT.
        assertTrue(client.shouldOverrideUrlLoading(webView, request("mailto:a@example.com?cc=b@example.com&subject=Hi")))
        val mail = started()
        assertEquals(Intent.ACTION_SEND, mail.action)
        assertArrayEquals(arrayOf("a@example.com"), mail.getStringArrayExtra(Intent.EXTRA_EMAIL))
        assertArrayEquals(arrayOf("b@example.com"), mail.getStringArrayExtra(Intent.EXTRA_CC))
        assertEquals("Hi", mail.getStringExtra(Intent.EXTRA_SUBJECT))
    }

    @Test
    fun intentLinksGoToTheirAppElseTheFallbackElseTheStore() {
        // The order matters: with nothing handling zxing or market, the percent-decoded fallback
        // loads in the web view; once market resolves and no fallback is given, the store page for
        // the package opens; once zxing resolves, the app wins even though a fallback is present.
        val link = "intent://scan/#Intent;scheme=zxing;package=com.example.zxing;"
        val fallback = "S.browser_fallback_url=https%3A%2F%2Fwww.example.com%2Fscan;end"
        assertTrue(client.shouldOverrideUrlLoading(webView, request(link + fallback)))
        assertEquals("https://www.example.com/scan", shadowOf(webView).lastLoadedUrl)
        handles(Intent.ACTION_VIEW, "market")
        assertTrue(client.shouldOverrideUrlLoading(webView, request(link + "end")))
        assertEquals("market://details?id=com.example.zxing", started().dataString)
        handles(Intent.ACTION_VIEW, "zxing")
        assertTrue(client.shouldOverrideUrlLoading(webView, request(link + fallback)))
        assertEquals("zxing://scan/", started().dataString)
    }

    @Test
    fun whatsAppLinksOpenWhatsAppAndOtherAppLinksAreSwallowed() {
        // Uses the String overload of shouldOverrideUrlLoading rather than the WebResourceRequest
        // one.
        assertTrue(client.shouldOverrideUrlLoading(webView, "whatsapp://send?text=Hi"))
        val whatsApp = started()
        assertEquals("com.whatsapp", whatsApp.`package`)
        assertEquals("whatsapp://send?text=Hi", whatsApp.dataString)
        for (url in listOf("geo:0,0?q=Rome", "market://details?id=x", "vnd.youtube:abc")) {
            assertTrue(client.shouldOverrideUrlLoading(webView, url))
        }
        // The other schemes return true yet start nothing, so after the WhatsApp intent was
        // consumed the queue is empty.
        assertNull(started())
    }

    @Test
    fun offlineShowsTheNoInternetScreenAndATapRetriesOnceOnline() {
        val connectivity = shadowOf(activity.getSystemService(ConnectivityManager::class.java))
        // Saved before going offline so the test can restore the same connection later.
        val network = activity.getSystemService(ConnectivityManager::class.java).activeNetworkInfo
        // With no active network, isNetworkAvailable returns false for the following calls.
        connectivity.setActiveNetworkInfo(null)
        assertFalse(client.shouldOverrideUrlLoading(webView, request(site)))
        client.onPageStarted(webView, site, null)
        assertTrue(shows(R.id.layout_no_internet))
        assertFalse(shows(R.id.web_view))
        assertFalse(shows(R.id.loader))
        assertEquals(site, activity.lastUrl)
        // A first tap while still offline changes nothing.
        activity.findViewById<View>(R.id.layout_no_internet).performClick()
        assertTrue(shows(R.id.layout_no_internet))
        connectivity.setActiveNetworkInfo(network)
        activity.findViewById<View>(R.id.layout_no_internet).performClick()
        assertFalse(shows(R.id.layout_no_internet))
        assertTrue(shows(R.id.web_view))
        // The retry loads lastUrl, which the offline page start had set to site.
        assertEquals(site, shadowOf(webView).lastLoadedUrl)
    }

    @Test
    fun pageStartShowsTheLoaderUntilFinishOrTwoSeconds() {
        // Made visible first so the test can see that starting a page hides the error layout.
        activity.findViewById<View>(R.id.layout_error).visibility = View.VISIBLE
        client.onPageStarted(webView, site, null)
        assertTrue(shows(R.id.loader))
        assertFalse(shows(R.id.layout_error))
        // Running two seconds of main-looper time fires the delayed check; the page never
        // finished, so the loader is hidden.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
        assertFalse(shows(R.id.loader))
        // a page that finished keeps what it shows when the two seconds end
        client.onPageStarted(webView, site, null)
        client.onPageFinished(webView, site)
        assertFalse(shows(R.id.loader))
        assertEquals(site, activity.successLoadedUrl)
        // Shown by hand after onPageFinished, so if the pending delayed check still hid it, the
        // final assertion would fail.
        activity.showLoader()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
        assertTrue(shows(R.id.loader))
    }

    /**
     * Builds the Message a WebView sends for window.open, a WebViewTransport on a main-looper
     * handler; after onCreateWindow the transport must hold the same popup the activity records as
     * mWebviewPop.
     */
    private fun openPopup(): WebView {
        val transport = webView.WebViewTransport()
        val message = Handler(Looper.getMainLooper()).obtainMessage(0, transport)
        assertTrue(shadowOf(webView).webChromeClient.onCreateWindow(webView, false, true, message))
        assertSame(activity.mWebviewPop, transport.webView)
        return transport.webView
    }

    @Test
    fun popupsOpenForSignInAndCloseBackOnTheSiteOrAtTheEndOfFacebookSignIn() {
        val popup = openPopup()
        // A link back to the site inside the popup closes it: mWebviewPop is cleared and the popup
        // is GONE.
        shadowOf(popup).webViewClient.shouldOverrideUrlLoading(popup, request("https://www.example.com/"))
        assertNull(activity.mWebviewPop)
        assertEquals(View.GONE, popup.visibility)
        val facebook = openPopup()
        // A finished Facebook oauth page closes the popup the same way.
        shadowOf(facebook).webViewClient.onPageFinished(facebook, "https://m.facebook.com/v2.7/dialog/oauth?done=1")
        assertNull(activity.mWebviewPop)
        assertEquals(View.GONE, facebook.visibility)
    }

    @Test
    fun loadErrorsHideReloadOrGoBack() {
        // a failed image or script leaves the page as it is
        client.onReceivedError(webView, request("$site/logo.png", false), error("net::ERR_CONNECTION_REFUSED"))
        // Still the default URL, so the subresource error reloaded nothing.
        assertEquals(activity.getString(R.string.default_url), shadowOf(webView).lastLoadedUrl)
        assertTrue(shows(R.id.web_view))
        // In order: a refused connection loads about:blank and hides the web view and loader, an
        // unresolved name reloads lastUrl and shows the web view again, and an invalid response
        // with history available goes back exactly once.
        client.onReceivedError(webView, request(site), error("net::ERR_CONNECTION_REFUSED"))
        assertEquals("about:blank", shadowOf(webView).lastLoadedUrl)
        assertFalse(shows(R.id.web_view))
        assertFalse(shows(R.id.loader))
        client.onReceivedError(webView, request(site), error("net::ERR_NAME_NOT_RESOLVED"))
        assertTrue(shows(R.id.web_view))
        assertEquals(activity.lastUrl, shadowOf(webView).lastLoadedUrl)
        shadowOf(webView).setCanGoBack(true)
        client.onReceivedError(webView, request(site), error("net::ERR_INVALID_RESPONSE"))
        assertEquals(1, shadowOf(webView).goBackInvocations)
    }

    @Test
    fun drawerCloseButtonClosesTheDrawer() {
        val drawer = activity.findViewById<DrawerLayout>(R.id.drawer_layout)
        drawer.openDrawer(Gravity.LEFT, false)
        assertTrue(drawer.isDrawerOpen(Gravity.LEFT))
        activity.findViewById<View>(R.id.drawer_close).performClick()
        // DrawerLayout closes with an animation; idling a second, then computeScroll and another
        // idle, lets it settle before the check.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        drawer.computeScroll()
        shadowOf(Looper.getMainLooper()).idle()
        assertFalse(drawer.isDrawerOpen(Gravity.LEFT))
    }

    @Test
    fun navigationAsksForLocationThenKeepsTheLatestFix() {
        // Without the permission the first navigation only requests it; after it is granted, the
        // second navigation registers GPS updates.
        client.shouldOverrideUrlLoading(webView, request(site))
        assertEquals(Manifest.permission.ACCESS_FINE_LOCATION, shadowOf(activity).lastRequestedPermission.requestedPermissions[0])
        shadowOf(activity.application).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        client.shouldOverrideUrlLoading(webView, request(site))
        val fix = Location(LocationManager.GPS_PROVIDER)
        fix.latitude = 41.9
        // The fix is delivered through the main looper, hence the idle before reading
        // lastLocation; 41.9 only marks this particular fix.
        shadowOf(activity.getSystemService(LocationManager::class.java)).simulateLocation(fix)
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(41.9, activity.lastLocation!!.latitude, 0.0)
    }
}
