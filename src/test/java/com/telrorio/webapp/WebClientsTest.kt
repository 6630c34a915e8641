/*
 * Tests the web clients that MainActivity installs on its WebView. The chrome client's full-screen
 * custom view replaces the page until hideCustomView or stopping the activity undoes it. Its
 * pop-up windows attach to webview_frame and detach on close. The view client loads web links in
 * place and hands other schemes to the system.
 */
package com.telrorio.webapp

import android.content.Intent
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.view.View
import android.webkit.WebView
import android.widget.FrameLayout
import org.junit.*
import org.junit.Assert.*
import org.junit.runner.RunWith
import org.robolectric.*
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class WebClientsTest {
    /**
     * JUnit creates a new instance for each test, so every test gets a freshly set-up activity,
     * page and chrome client.
     */
    private val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
    private val activity = controller.get()
    private val page = activity.findViewById<WebView>(R.id.webview)
    private val chrome = shadowOf(page).webChromeClient

    @Test fun customViewTakesOverUntilHiddenOrStopped() {
        val container = activity.findViewById<FrameLayout>(R.id.customViewContainer)
        var hidden = 0
        val video = View(activity)
        // The lambda is the CustomViewCallback, and hidden counts how often the page is told that
        // the custom view is gone.
        chrome.onShowCustomView(video) { hidden++ }
        assertSame(video, container.getChildAt(0))
        assertEquals(View.VISIBLE, container.visibility)
        assertEquals(View.GONE, page.visibility)

        // Hiding restores the page, empties the container and fires the callback exactly once.
        activity.hideCustomView()
        assertEquals(View.VISIBLE, page.visibility)
        assertEquals(View.GONE, container.visibility)
        assertEquals(0, container.childCount)
        assertEquals(1, hidden)

        chrome.onShowCustomView(View(activity)) { hidden++ }
        // Stopping the activity must also leave the custom view, which is why the callback count
        // reaches 2.
        controller.pause().stop()
        assertEquals(View.VISIBLE, page.visibility)
        assertEquals(2, hidden)
        assertFalse(activity.inCustomView())
    }

    @Test fun popupWindowOpensInFrameUntilClosed() {
        val transport = page.WebViewTransport()
        // The message's obj is the transport, as WebView would send it; onCreateWindow fills in
        // the new WebView and returns true.
        assertTrue(chrome.onCreateWindow(page, false, true, Message.obtain(Handler(Looper.getMainLooper()), 0, transport)))
        val popup = transport.webView
        assertSame(activity.findViewById<FrameLayout>(R.id.webview_frame), popup.parent)
        assertTrue(popup.settings.javaScriptEnabled)

        // The pop-up's chrome client is the same MyWebChromeClient, so closing removes the pop-up
        // from the frame.
        shadowOf(popup).webChromeClient.onCloseWindow(popup)
        assertNull(popup.parent)
    }

    @Test fun webLinksStayAndOtherSchemesGoToSystem() {
        val client = shadowOf(page).webViewClient
        // Starts made during setup are cleared, so only the starts caused below are seen.
        shadowOf(activity).clearNextStartedActivities()
        // An https link loads in the page itself and starts no activity.
        client.shouldOverrideUrlLoading(page, "https://streaming.example/watch")
        assertEquals("https://streaming.example/watch", page.url)
        assertNull(shadowOf(activity).nextStartedActivity)

        client.shouldOverrideUrlLoading(page, "tel:123")
        val intent = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, intent.action)
        assertEquals("tel:123", intent.dataString)
    }
}
