/*
 * Turns a tap on the no-internet screen into a webviewReload call on the activity.
 */
package com.garlatra.onecall

import android.view.View

internal class NoInternetClickListener(val activity: HomeActivity) : View.OnClickListener {
    override fun onClick(v: View?) {
        activity.webviewReload()
    }
}
