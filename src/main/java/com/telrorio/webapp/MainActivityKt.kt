@file:JvmName("MainActivityKt")

package com.telrorio.webapp

import android.Manifest
import android.content.Context
import android.view.View
import android.webkit.WebChromeClient
import android.webkit.WebView
import android.widget.FrameLayout

var appversion: kotlin.String? = null

internal var customViewContainer: FrameLayout? = null
internal var customViewCallback: WebChromeClient.CustomViewCallback? = null
internal var webView: WebView? = null
internal var mContainer: FrameLayout? = null
internal var token: String? = null
internal var webViewPop: WebView? = null
internal var mCustomView: View? = null

internal var mWebChromeClient: MyWebChromeClient? = null

internal var mContext: Context? = null

/**
 * All dynamic permissions required for this App
 */
internal val REQUIRED_SDK_PERMISSIONS =
    arrayOf(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE)

internal var REQUEST_CODE_ASK_PERMISSIONS = 1
