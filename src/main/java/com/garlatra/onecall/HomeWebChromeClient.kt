/*
 * Answers the page's requests for a new window by creating a second WebView inside the activity's
 * content layout at full size, over the main view. The popup gets its own HomeWebViewClient on the
 * same activity, and mWebviewPop records it so it can be found and closed later.
 */
package com.garlatra.onecall

import android.os.Message
import android.view.ViewGroup
import android.webkit.WebChromeClient
import android.webkit.WebView
import android.widget.RelativeLayout

internal class HomeWebChromeClient(private val activity: HomeActivity) : WebChromeClient() {
    /**
     * Opens the page's popup (window.open) in a web view over the content
     */
    override fun onCreateWindow(view: WebView, isDialog: Boolean, isUserGesture: Boolean, resultMsg: Message): Boolean {
        val popup = WebView(activity)
        popup.settings.javaScriptEnabled = true
        popup.webViewClient = HomeWebViewClient(activity)
        val content = activity.findViewById<RelativeLayout>(R.id.content)
        content.addView(popup, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        activity.mWebviewPop = popup
        (resultMsg.obj as WebView.WebViewTransport).webView = popup
        // The message is sent only after the transport holds the popup, which is what hands the
        // new window back to the page; returning true reports that a window was created.
        resultMsg.sendToTarget()
        return true
    }
}
