package com.garlatra.onecall

/**
 * Hides the loader when the page that started has not finished loading in time
 */
internal class HomeWebPageStartedRunnable(val client: HomeWebViewClient) : Runnable {
    /**
     * Reads the flag through the client's activity, so it acts on whatever isViewLoaded holds at
     * the moment it runs.
     */
    override fun run() {
        if (!client.activity.isViewLoaded) {
            client.activity.hideLoader()
        }
    }
}
