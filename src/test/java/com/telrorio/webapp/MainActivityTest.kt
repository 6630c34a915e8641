/*
 * Robolectric checks of both activities. IntroActivity starts MainActivity and finishes after
 * exactly thirty seconds of main-looper time. MainActivity loads the site with JavaScript, DOM
 * storage, multiple windows and a user agent that begins with "webapp - ". A denied storage
 * permission ends it with a toast, and back steps through web history before finishing.
 */
package com.telrorio.webapp

import android.Manifest.permission.READ_EXTERNAL_STORAGE
import android.Manifest.permission.WRITE_EXTERNAL_STORAGE
import android.content.pm.PackageManager.PERMISSION_DENIED
import android.content.pm.PackageManager.PERMISSION_GRANTED
import android.os.Looper
import android.webkit.WebView
import java.time.Duration
import org.junit.*
import org.junit.Assert.*
import org.junit.runner.RunWith
import org.robolectric.*
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    @Test fun splashStartsMainActivityAfterThirtySeconds() {
        val intro = Robolectric.setupActivity(IntroActivity::class.java)
        // After 29 seconds nothing has started yet, and one more second reaches the 30-second
        // mark, so the delay is neither shorter nor longer.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(29))
        assertNull(shadowOf(intro).nextStartedActivity)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        assertEquals(MainActivity::class.java.name, shadowOf(intro).nextStartedActivity.component!!.className)
        assertTrue(intro.isFinishing)
    }

    @Test fun loadsSiteWithSettings() {
        val page = Robolectric.setupActivity(MainActivity::class.java).findViewById<WebView>(R.id.webview)
        assertEquals("https://streaming.example", page.url)
        assertTrue(page.settings.javaScriptEnabled)
        assertTrue(page.settings.domStorageEnabled)
        assertTrue(page.settings.supportMultipleWindows())
        assertTrue(page.settings.userAgentString.startsWith("webapp - "))
    }

    @Test fun deniedPermissionExits() {
        val activity = Robolectric.setupActivity(MainActivity::class.java)
        // Only READ is denied here, and it is the one named in the toast; the granted WRITE beside
        // it does not stop the activity from finishing.
        activity.onRequestPermissionsResult(REQUEST_CODE_ASK_PERMISSIONS,
            arrayOf(READ_EXTERNAL_STORAGE, WRITE_EXTERNAL_STORAGE), intArrayOf(PERMISSION_DENIED, PERMISSION_GRANTED))
        assertEquals("Required permission '$READ_EXTERNAL_STORAGE' not granted, exiting", ShadowToast.getTextOfLatestToast())
        assertTrue(activity.isFinishing)
    }

    @Test fun grantedPermissionsStay() {
        // Granting both permissions before setup leads to no toast, and the activity keeps
        // running.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(READ_EXTERNAL_STORAGE, WRITE_EXTERNAL_STORAGE)
        val activity = Robolectric.setupActivity(MainActivity::class.java)
        assertNull(ShadowToast.getTextOfLatestToast())
        assertFalse(activity.isFinishing)
    }

    @Test fun backGoesBackInHistoryThenFinishes() {
        val activity = Robolectric.setupActivity(MainActivity::class.java)
        val page = activity.findViewById<WebView>(R.id.webview)
        // The shadow answers canGoBack from this flag, so the first back press goes back in
        // history and the second, with no history left, finishes.
        shadowOf(page).setCanGoBack(true)
        activity.onBackPressed()
        assertEquals(1, shadowOf(page).goBackInvocations)
        assertFalse(activity.isFinishing)
        shadowOf(page).setCanGoBack(false)
        activity.onBackPressed()
        assertTrue(activity.isFinishing)
    }
}
