// Stand-in for the AdvancedWebView library, which no reachable registry serves:
// a plain WebView that a layout can inflate, nothing more.
package im.delight.android.webview

import android.content.Context
import android.util.AttributeSet
import android.webkit.WebView

/**
 * Only a plain WebView; the library class runs its own setup in its constructors.
 */
class AdvancedWebView(context: Context, attrs: AttributeSet?) : WebView(context, attrs)
