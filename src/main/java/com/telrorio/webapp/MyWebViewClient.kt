/*
 * Keeps http and https links inside the app's WebView and sends every other scheme to the system
 * as an ACTION_VIEW intent; returning true means the WebView does not load the URL itself.
 */
package com.telrorio.webapp

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.webkit.WebView
import android.webkit.WebViewClient

class MyWebViewClient(private val activity: Activity) : WebViewClient() {
    override fun shouldOverrideUrlLoading(view: WebView, url: String): Boolean {
        if (url.startsWith("http://") || url.startsWith("https://")) {
            view.loadUrl(url)
        } else {
            // tel:, mailto:, market: and the like go to the system
            activity.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
        }
        return true
    }
}
