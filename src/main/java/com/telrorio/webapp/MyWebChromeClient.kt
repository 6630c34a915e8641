/*
 * Lets the page take over the screen for full-screen content and open pop-up windows inside the
 * app. onShowCustomView hides the web view and shows the given view in the shared custom-view
 * container. onHideCustomView undoes that and tells the page through the saved callback.
 * onCreateWindow hands the page a new JavaScript-enabled WebView added to the shared frame, and
 * onCloseWindow removes it. The shared views are dereferenced with !!, so they must be set before
 * WebView calls any of these methods.
 */
package com.telrorio.webapp

import android.app.Activity
import android.os.Message
import android.view.View
import android.webkit.WebChromeClient
import android.webkit.WebView

class MyWebChromeClient(private val activity: Activity) : WebChromeClient() {
    override fun onShowCustomView(view: View, callback: CustomViewCallback) {
        mCustomView = view
        customViewCallback = callback
        customViewContainer!!.addView(view)
        customViewContainer!!.visibility = View.VISIBLE
        webView!!.visibility = View.GONE
    }

    override fun onHideCustomView() {
        // Nothing is shown, so there is no view to remove and no callback to notify.
        if (mCustomView == null) return
        webView!!.visibility = View.VISIBLE
        customViewContainer!!.visibility = View.GONE
        customViewContainer!!.removeView(mCustomView)
        customViewCallback!!.onCustomViewHidden()
        mCustomView = null
    }

    override fun onCreateWindow(view: WebView, isDialog: Boolean, isUserGesture: Boolean, resultMsg: Message): Boolean {
        webViewPop = WebView(activity)
        webViewPop!!.settings.javaScriptEnabled = true
        webViewPop!!.webViewClient = MyWebViewClient(activity)
        // Reusing this client lets the pop-up open windows of its own and be closed through
        // onCloseWindow.
        webViewPop!!.webChromeClient = this
        mContainer!!.addView(webViewPop)
        (resultMsg.obj as WebView.WebViewTransport).webView = webViewPop
        // The transport carries the new WebView back to the page, and sending the message
        // completes the window's creation.
        resultMsg.sendToTarget()
        return true
    }

    override fun onCloseWindow(window: WebView) {
        mContainer!!.removeView(window)
        webViewPop = null
    }
}
