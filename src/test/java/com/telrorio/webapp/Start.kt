/*
 * Runs the app end to end in Robolectric. The launcher intent starts the splash, thirty seconds of
 * main-looper time pass, and the activity the splash then starts is built. A loop gives the update
 * check about ten seconds of real time to produce a dialog or a toast. The test then prints the
 * activity class, the page URL and that message. When the system property update.url is set,
 * checkversion is pointed at that server first.
 */
package com.telrorio.webapp

import android.app.Activity
import android.os.Looper
import android.webkit.WebView
import com.telrorio.webapp.Interface.checkversion
import java.time.Duration
import org.junit.*
import org.junit.runner.RunWith
import org.robolectric.*
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.*

/** Starts the app in Robolectric as a launcher would and prints what the screen shows (see README). */
@RunWith(RobolectricTestRunner::class)
class Start {
    // Builds whichever Activity class the intent names, so one helper serves both the launcher
    // intent and the intent the splash starts.
    @Suppress("UNCHECKED_CAST")
    private fun launch(intent: android.content.Intent): Activity =
        Robolectric.buildActivity(Class.forName(intent.component!!.className) as Class<Activity>, intent).setup().get()

    @Test fun start() {
        System.getProperty("update.url")?.let { checkversion.baseUrl = it }
        val app = RuntimeEnvironment.getApplication()
        val intro = launch(app.packageManager.getLaunchIntentForPackage(app.packageName)!!)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30))
        val main = launch(shadowOf(intro).nextStartedActivity)
        // Each round idles the main looper so that a posted Retrofit callback can run, then sleeps
        // 100 ms. This happens at most 100 times, for about ten seconds.
        for (i in 1..100) {
            if (ShadowAlertDialog.getLatestAlertDialog() != null || ShadowToast.getTextOfLatestToast() != null) break
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(100)
        }
        println("activity: " + main.javaClass.name)
        println("url: " + main.findViewById<WebView>(R.id.webview).url)
        val dialog = ShadowAlertDialog.getLatestAlertDialog()
        println(if (dialog != null) "dialog: " + shadowOf(dialog).message else "toast: " + (ShadowToast.getTextOfLatestToast() ?: "none"))
    }
}
