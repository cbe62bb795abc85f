/*
 * Decides what happens to each navigation in the home activity's web view. Web links load in
 * place. Dial, text, mail, intent and share-style links go to other apps or are dropped. Page
 * lifecycle callbacks switch the activity between its web view, no-internet layout, error layout
 * and loader. Both shouldOverrideUrlLoading overloads follow the same decision order and share
 * state with HomeActivity: successLoadedUrl, set when a page finishes, lets a repeat request for
 * that page skip routing; lastUrl keeps the target tried while offline; mWebviewPop is dismissed
 * when navigation returns to the default host. Returning false lets the web view load the URL,
 * while true means the client consumed it.
 */
package com.garlatra.onecall

import android.content.ActivityNotFoundException
import android.content.Intent
import android.graphics.Bitmap
import android.net.MailTo
import android.net.Uri
import android.net.http.SslError
import android.os.Build
import android.os.Handler
import android.view.View
import android.webkit.SslErrorHandler
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.RelativeLayout

import im.delight.android.webview.AdvancedWebView

/**
 * Takes the activity rather than a view so every callback can find views by id and call the
 * activity's loader, network and reload helpers.
 */
internal class HomeWebViewClient(val activity: HomeActivity) : WebViewClient() {
    /**
     * String overload that the WebView calls below API 24. It matches the request overload except
     * for the location update and the host list check. The url is asserted non-null, so a null url
     * throws here.
     */
    override fun shouldOverrideUrlLoading(webView: WebView?, url: String?): Boolean {
        println("Loaded url is ${url!!}")
        // Skips all routing when the target equals the last finished page or is a bundled asset
        // page. For example, requesting successLoadedUrl again falls through to return false and
        // loads normally.
        if (activity.successLoadedUrl != url && !url.startsWith("file:///android_asset")) {
            if (activity.isNetworkAvailable(OneCallApplication.appContext)) {
                if (url.startsWith("http:") || url.startsWith("https:")) {
                    // The host comes from the parsed URI. A URI without a host gives an empty
                    // string, which matches neither the list below nor the default host.
                    val domain = Uri.parse(url).host ?: ""
                    // Login, payment and static-content hosts are matched by substring. They show
                    // the loader and load inside the web view, the same outcome as other web
                    // links, but the popup web view is not dismissed.
                    if (domain.contains("m.facebook.com") ||
                        domain.contains("facebook.co") ||
                        domain.contains("www.facebook.com") ||
                        domain.contains(".google.com") ||
                        domain.contains(".google.co") ||
                        domain.contains("accounts.google.com") ||
                        domain.contains("accounts.google.co.in") ||
                        domain.contains("www.accounts.google.com") ||
                        domain.contains("www.twitter.com") ||
                        domain.contains("secure.payu.in") ||
                        domain.contains("https://secure.payu.in") ||
                        domain.contains("oauth.googleusercontent.com") ||
                        domain.contains("content.googleapis.com") ||
                        domain.contains("ssl.gstatic.com")
                    ) {
                        activity.showLoader()
                        return false
                    } else if (domain == Uri.parse(activity.defaultURL).host) {
                        if (activity.mWebviewPop != null) {
                            activity.mWebviewPop!!.visibility = View.GONE
                            activity.mWebviewPop = null
                        }
                    }
                    // Every other http or https link also loads in place, with the loader shown
                    // until onPageFinished hides it.
                    activity.showLoader()
                    return false
                } else if (url.startsWith("tel:")) {
                    // ACTION_DIAL opens the dialer prefilled with the number from a link such as
                    // tel:123 without placing the call, so no call permission is needed.
                    val contactIntent = Intent(Intent.ACTION_DIAL)
                    contactIntent.data = Uri.parse(url)
                    // On a device with no dialer, ActivityNotFoundException is swallowed and the
                    // link still counts as consumed.
                    try {
                        activity.startActivity(contactIntent)
                    } catch (ex: ActivityNotFoundException) {
                    }

                    // Returning true stops the web view from trying to render a scheme it cannot
                    // load.
                    return true
                } else if (url.startsWith("sms:")) {
                    // ACTION_SENDTO with the sms: URI lets a messaging app open a draft to that
                    // recipient.
                    val smsIntent = Intent(Intent.ACTION_SENDTO)
                    smsIntent.data = Uri.parse(url)
                    try {
                        activity.startActivity(smsIntent)
                    } catch (ex: ActivityNotFoundException) {
                    }

                    return true
                } else if (url.startsWith("mailto:")) {
                    val emailIntent = Intent(Intent.ACTION_SEND)
                    // The message/rfc822 type narrows the chooser to apps that handle email
                    // messages.
                    emailIntent.type = "message/rfc822"
                    // MailTo.parse splits the address, cc and subject out of the link. The
                    // recipient is wrapped in a one-element array because EXTRA_EMAIL expects a
                    // string array.
                    val mailTo = MailTo.parse(url)
                    emailIntent.putExtra(Intent.EXTRA_EMAIL, arrayOf(mailTo.to))
                    // A link without cc stores a null extra rather than an empty array.
                    emailIntent.putExtra(Intent.EXTRA_CC, mailTo.cc?.let { arrayOf(it) })
                    emailIntent.putExtra(Intent.EXTRA_SUBJECT, mailTo.subject)
                    try {
                        activity.startActivity(emailIntent)
                    } catch (ex: ActivityNotFoundException) {
                    }

                    return true
                } else if (url.contains("intent:")) {
                    try {
                        val intent = Intent.parseUri(url, Intent.URI_INTENT_SCHEME)
                        // Adding BROWSABLE and clearing the component and selector means the
                        // intent can resolve only to activities that accept links from a browser,
                        // not to a component the page names directly.
                        intent.addCategory(Intent.CATEGORY_BROWSABLE)
                        intent.component = null
                        intent.selector = null
                        // The intent is started only when some activity resolves it, so
                        // startActivity is never called for an intent nobody handles.
                        if (intent.resolveActivity(activity.packageManager) != null) {
                            activity.startActivity(intent)
                            return true
                        }
                        // load the fallback URL given by the page
                        val fallbackUrl = intent.getStringExtra("browser_fallback_url")
                        if (fallbackUrl != null) {
                            // The fallback page loads in the main web view, and the intent link
                            // itself is consumed.
                            val webView = activity.findViewById<AdvancedWebView>(R.id.web_view)
                            webView.loadUrl(fallbackUrl)
                            return true
                        }
                        // invite to install
                        val marketIntent = Intent(Intent.ACTION_VIEW)
                                .setData(Uri.parse("market://details?id=" + intent.getPackage()!!))
                        // The store link is built from the intent's package. If the intent names
                        // no package, getPackage() returns null, the !! throws, and the catch
                        // below absorbs it.
                        if (marketIntent.resolveActivity(activity.packageManager) != null) {
                            try {
                                activity.startActivity(marketIntent)
                            } catch (ex: ActivityNotFoundException) {
                            }

                            return true
                        }
                    } catch (e: Exception) {
                        // Malformed intent URIs and the null-package case end here. The stack
                        // trace is printed and the link is still consumed.
                        e.printStackTrace()
                    }
                    // Whether or not anything launched, an intent: link never loads in the web
                    // view.
                    return true
                } else if (url.contains("whatsapp://") || url.contains("app.whatsapp")) {
                    try {
                        val sendIntent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
                        // The view intent is pinned to one package. On a device without that app,
                        // startActivity throws and the catch drops the error.
                        sendIntent.setPackage("com.whatsapp")
                        activity.startActivity(sendIntent)
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }

                    return true
                } else if (url.contains("facebook.com/sharer") || url.contains("twitter.com/intent") || url.contains("plus.google.com") || url.contains("pinterest.com/pin") || url.contains("geo:") || url.contains("market://") || url.contains("market://") || url.contains("play.google") || url.contains("vid:") || url.contains("youtube") || url.contains("fb-messenger") || url.contains("?target=external")) {
                    // these links are not loaded in the web view
                    return true
                }
                // A non-web scheme that matched no branch shows the loader and is left to the web
                // view by the false return below.
                activity.showLoader()
            } else {
                // Offline, the web view is hidden behind the no-internet layout and the URL is
                // kept in lastUrl. The false return still lets the web view attempt the load.
                val webView = activity.findViewById<AdvancedWebView>(R.id.web_view)
                webView.visibility = View.GONE
                val noInternetView = activity.findViewById<RelativeLayout>(R.id.layout_no_internet)
                noInternetView.visibility = View.VISIBLE
                activity.hideLoader()
                activity.lastUrl = url
                activity.showLoader()
            }
            return false
        }
        return false
    }

    /**
     * Request overload used from API 24. It refreshes location updates on every navigation before
     * routing, including navigations it then skips.
     */
    override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean {
        val url = request.url.toString()
        activity.getLocationUpdates()
        // Same skip rule as the string overload: the page last reported by onPageFinished and
        // asset pages are not routed.
        if (activity.successLoadedUrl != url && !url.startsWith("file:///android_asset")) {
            if (activity.isNetworkAvailable(OneCallApplication.appContext)) {
                if (url.startsWith("http:") || url.startsWith("https:")) {
                    val domain = Uri.parse(url).host ?: ""
                    // No host list is checked here. Every web link loads in place, and only a
                    // return to the default host dismisses the popup.
                    if (domain == Uri.parse(activity.defaultURL).host) {
                        if (activity.mWebviewPop != null) {
                            activity.mWebviewPop!!.visibility = View.GONE
                            activity.mWebviewPop = null
                        }
                    }
                    activity.showLoader()
                    return false
                } else if (url.startsWith("tel:")) {
                    // Dial, text and mail links are handed off and consumed exactly as in the
                    // string overload.
                    val contactIntent = Intent(Intent.ACTION_DIAL)
                    contactIntent.data = Uri.parse(url)
                    try {
                        activity.startActivity(contactIntent)
                    } catch (ex: ActivityNotFoundException) {
                    }

                    return true
                } else if (url.startsWith("sms:")) {
                    val smsIntent = Intent(Intent.ACTION_SENDTO)
                    smsIntent.data = Uri.parse(url)
                    try {
                        activity.startActivity(smsIntent)
                    } catch (ex: ActivityNotFoundException) {
                    }

                    return true
                } else if (url.startsWith("mailto:")) {
                    val emailIntent = Intent(Intent.ACTION_SEND)
                    emailIntent.type = "message/rfc822"
                    val mailTo = MailTo.parse(url)
                    emailIntent.putExtra(Intent.EXTRA_EMAIL, arrayOf(mailTo.to))
                    emailIntent.putExtra(Intent.EXTRA_CC, mailTo.cc?.let { arrayOf(it) })
                    emailIntent.putExtra(Intent.EXTRA_SUBJECT, mailTo.subject)
                    try {
                        activity.startActivity(emailIntent)
                    } catch (ex: ActivityNotFoundException) {
                    }

                    return true
                } else if (url.contains("intent:")) {
                    try {
                        // Same intent handling as the string overload: direct launch, then
                        // fallback URL, then store page, and the link is consumed in every case.
                        val intent = Intent.parseUri(url, Intent.URI_INTENT_SCHEME)
                        intent.addCategory(Intent.CATEGORY_BROWSABLE)
                        intent.component = null
                        intent.selector = null
                        if (intent.resolveActivity(activity.packageManager) != null) {
                            activity.startActivity(intent)
                            return true
                        }
                        // load the fallback URL given by the page
                        val fallbackUrl = intent.getStringExtra("browser_fallback_url")
                        if (fallbackUrl != null) {
                            val webView = activity.findViewById<AdvancedWebView>(R.id.web_view)
                            webView.loadUrl(fallbackUrl)
                            return true
                        }
                        // invite to install
                        val marketIntent = Intent(Intent.ACTION_VIEW)
                                .setData(Uri.parse("market://details?id=" + intent.getPackage()!!))
                        if (marketIntent.resolveActivity(activity.packageManager) != null) {
                            try {
                                activity.startActivity(marketIntent)
                            } catch (ex: ActivityNotFoundException) {
                            }

                            return true
                        }
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                    return true
                } else if (url.contains("whatsapp://") || url.contains("app.whatsapp")) {
                    try {
                        // As above, this link opens only through the pinned package, and a missing
                        // app is absorbed by the catch.
                        val sendIntent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
                        sendIntent.setPackage("com.whatsapp")
                        activity.startActivity(sendIntent)
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }

                    return true
                } else if (url.contains("facebook.com/sharer") ||
                    url.contains("twitter.com/intent") ||
                    url.contains("plus.google.com") ||
                    url.contains("pinterest.com/pin") ||
                    url.contains("geo:") ||
                    url.contains("market://") ||
                    url.contains("market://") ||
                    url.contains("play.google") ||
                    url.contains("vid:") ||
                    url.contains("youtube") ||
                    url.contains("fb-messenger") ||
                    url.contains("?target=external")
                ) {
                    // these links are not loaded in the web view
                    return true
                }
                // Unmatched schemes fall through to the false return, as in the string overload.
                activity.showLoader()
            } else {
                // Offline handling matches the string overload, including recording the URL in
                // lastUrl.
                val webView = activity.findViewById<AdvancedWebView>(R.id.web_view)
                webView.visibility = View.GONE
                val noInternetView = activity.findViewById<RelativeLayout>(R.id.layout_no_internet)
                noInternetView.visibility = View.VISIBLE
                activity.hideLoader()
                activity.lastUrl = url
                activity.showLoader()
            }
            return false
        }
        return false
    }

    /**
     * Executes before loading the any url in webpage
     */
    override fun onPageStarted(view: WebView, url: String, favicon: Bitmap?) {
        super.onPageStarted(view, url, favicon)
        // A page started while offline swaps to the no-internet layout, unless it is a bundled
        // asset, which loads without a network.
        if (!activity.isNetworkAvailable(OneCallApplication.appContext) && !url.startsWith("file:///android_asset")) {
            val webView = activity.findViewById<AdvancedWebView>(R.id.web_view)
            webView.visibility = View.GONE
            val noInternetView = activity.findViewById<RelativeLayout>(R.id.layout_no_internet)
            noInternetView.visibility = View.VISIBLE
            activity.hideLoader()
        } else {
            // isViewLoaded stays false from here until onPageFinished sets it to true, so any
            // check during the load sees the page as unfinished.
            activity.isViewLoaded = false
            val webView = activity.findViewById<AdvancedWebView>(R.id.web_view)
            webView.visibility = View.VISIBLE
            // A new load clears any error layout left by an earlier failure.
            val errorView = activity.findViewById<RelativeLayout>(R.id.layout_error)
            errorView.visibility = View.GONE
            activity.showLoader()
            // Handler() binds to the looper of the thread running this callback, the UI thread
            // here. It runs HomeWebPageStartedRunnable with this client 2000 ms after the page
            // starts.
            Handler().postDelayed(HomeWebPageStartedRunnable(this), 2000)
        }
    }

    /***
     * Executes after loading the any url
     */
    override fun onPageFinished(view: WebView, url: String) {
        super.onPageFinished(view, url)
        activity.isViewLoaded = true
        val errorView = activity.findViewById<RelativeLayout>(R.id.layout_error)
        // The web view is shown only if no error layout is visible, so a failed load's error
        // screen stays on top.
        if (errorView.visibility != View.VISIBLE) {
            val webView = activity.findViewById<AdvancedWebView>(R.id.web_view)
            webView.visibility = View.VISIBLE
        }
        activity.hideLoader()
        // Recording the finished URL lets both shouldOverrideUrlLoading overloads skip routing
        // when the same URL is requested again.
        activity.successLoadedUrl = url
        // When the OAuth dialog page finishes loading, the popup is dismissed and the main web
        // view returns to lastUrl.
        if (url.startsWith("https://m.facebook.com/v2.7/dialog/oauth")) {
            if (activity.mWebviewPop != null) {
                activity.mWebviewPop!!.visibility = View.GONE
                activity.mWebviewPop = null
            }
            activity.findViewById<AdvancedWebView>(R.id.web_view).loadUrl(activity.lastUrl)
        }
    }

    /**
     * Executed when is there any issue come to load the webpage
     */
    override fun onReceivedError(view: WebView?, request: WebResourceRequest?, error: WebResourceError?) {
        super.onReceivedError(view, request, error)
        // Sub-resource failures, such as a missing image, are ignored; only main-frame failures
        // change the screen. A null request counts as main frame.
        if (request?.isForMainFrame == false) {
            return
        }
        // Loading about:blank replaces the built-in error page before the error type is examined.
        activity.findViewById<AdvancedWebView>(R.id.web_view).loadUrl("about:blank")
        // WebResourceError.getDescription exists only from API 23, so older versions go straight
        // to the back-navigation step.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // An unknown scheme, a missing file or a refused connection hides the web view and
            // loader and stops, leaving whatever layout sits behind it.
            if (error!!.description.contains("net::ERR_UNKNOWN_URL_SCHEME") ||
                error.description.contains("net::ERR_FILE_NOT_FOUND") ||
                error.description.contains("net::ERR_CONNECTION_REFUSED")
            ) {
                val webView = activity.findViewById<AdvancedWebView>(R.id.web_view)
                webView.visibility = View.GONE
                activity.hideLoader()
                return
            } else if (error.description.contains("net::ERR_NAME_NOT_RESOLVED")) {
                // An unresolved host makes the activity reload the web view.
                activity.webviewReload()
                return
            } else if (error.description.contains("net::ERR_CONNECTION_TIMED_OUT")) {
                // Timeouts, blocked cleartext and generic failures return with the blank page
                // showing.
                return
            } else if (error.description.contains("net::ERR_CLEARTEXT_NOT_PERMITTED")) {
                return
            } else if (error.description.contains("net::ERR_FAILED")) {
                return
            }
        }
        // Any other main-frame error goes back one history entry when one exists. The view is
        // asserted non-null here.
        if (view!!.canGoBack()) {
            view.goBack()
        }
    }

    /**
     * Executes while webview is loading getting wrong response with server or calling error
     */
    override fun onReceivedHttpError(view: WebView?, request: WebResourceRequest?, errorResponse: WebResourceResponse?) {
        // Defers entirely to the base class, so HTTP error statuses change nothing on screen.
        super.onReceivedHttpError(view, request, errorResponse)
    }

    /**
     * Executed when met ssl error of the certificate
     */
    override fun onReceivedSslError(view: WebView?, handler: SslErrorHandler?, error: SslError?) {
        // The base implementation cancels the load, so pages with certificate errors are not
        // shown.
        super.onReceivedSslError(view, handler, error)
    }
}
