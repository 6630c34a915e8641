/*
 * Drives the update check against a local HttpServer that plays the update server. Each test
 * registers /version with a chosen status and lastversion, along with /app.apk. It then points
 * checkversion at the server and sets up MainActivity. The tests cover a newer version (dialog,
 * download and install intent), the same version (toast), a status other than OK (nothing shown),
 * and an app URL that cannot be fetched (error toast).
 */
package com.telrorio.webapp

import android.app.ProgressDialog
import android.content.DialogInterface.BUTTON_NEGATIVE
import android.content.DialogInterface.BUTTON_POSITIVE
import android.content.Intent
import android.os.Environment.DIRECTORY_DOWNLOADS
import android.os.Looper
import com.sun.net.httpserver.HttpServer
import com.telrorio.webapp.Interface.checkversion
import androidx.core.content.FileProvider
import java.io.File
import java.net.InetSocketAddress
import org.junit.*
import org.junit.Assert.*
import org.junit.runner.RunWith
import org.robolectric.*
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.*

@RunWith(RobolectricTestRunner::class)
class UpdateTest {
    private val apk = "the new release".toByteArray()
    // Port 0 lets the system pick a free port, and url reads it back from the bound address.
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
    private val url = "http://127.0.0.1:${server.address.port}/"

    private fun start(status: String, lastversion: String, appUrl: String = url + "app.apk"): MainActivity {
        // The JSON mirrors the fields of the version model; status, lastversion and app_url vary
        // per test, and changelog stays fixed.
        val answer = """{"status":"$status","data":{"lastversion":"$lastversion","app_url":"$appUrl","changelog":"fixes"}}"""
        for ((path, body) in listOf("/version" to answer.toByteArray(), "/app.apk" to apk)) {
            server.createContext(path) { it.sendResponseHeaders(200, body.size.toLong()); it.responseBody.use { out -> out.write(body) } }
        }
        // The contexts exist before the server starts, and baseUrl is set before setupActivity,
        // because the tests expect the check's outcome right after setup.
        server.start()
        checkversion.baseUrl = url
        return Robolectric.setupActivity(MainActivity::class.java)
    }

    // Polls up to 100 times, about five seconds, idling the main looper each round so that
    // callbacks posted from Retrofit's background thread run. Returns false if done never becomes
    // true.
    private fun waitFor(done: () -> Boolean): Boolean {
        repeat(100) {
            shadowOf(Looper.getMainLooper()).idle()
            if (done()) return true
            Thread.sleep(50)
        }
        return false
    }

    /** FileProvider caches its roots, but each Robolectric test has a new files dir. */
    @Before fun forgetFileProviderRoots() =
        (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as HashMap<*, *>).clear()

    // A delay of 0 frees the port at once after each test.
    @After fun stop() = server.stop(0)

    @Test fun newerVersionDownloadsAndInstalls() {
        // The test treats 202101010000 as newer than the installed version, while
        // sameVersionIsLastVersion treats 202012060000 as current.
        val activity = start("OK", "202101010000")
        assertTrue(waitFor { ShadowAlertDialog.getLatestAlertDialog() != null })
        val dialog = ShadowAlertDialog.getLatestAlertDialog()
        val message = activity.getString(R.string.new_version_title) + "\n\n" + activity.getString(R.string.new_version_text)
        assertEquals(message, shadowOf(dialog).message.toString())
        assertEquals("No", dialog.getButton(BUTTON_NEGATIVE).text.toString())
        assertEquals("OK", dialog.getButton(BUTTON_POSITIVE).text.toString())

        // Accepting shows a ProgressDialog while the APK downloads. The install intent then
        // follows with a FileProvider content URI, and the served bytes end up under
        // telrorio/app.apk in the downloads directory.
        dialog.getButton(BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(ShadowDialog.getLatestDialog() is ProgressDialog)
        var install: Intent? = null
        assertTrue(waitFor { shadowOf(activity).nextStartedActivity?.also { install = it } != null })
        assertEquals(Intent.ACTION_INSTALL_PACKAGE, install!!.action)
        assertTrue(install!!.dataString!!.startsWith("content://com.telrorio.webapp.provider/"))
        assertArrayEquals(apk, File(activity.getExternalFilesDir(DIRECTORY_DOWNLOADS), "telrorio/app.apk").readBytes())
    }

    @Test fun sameVersionIsLastVersion() {
        start("OK", "202012060000")
        assertTrue(waitFor { ShadowToast.getTextOfLatestToast() != null })
        assertEquals("This is last version", ShadowToast.getTextOfLatestToast())
        assertNull(ShadowAlertDialog.getLatestAlertDialog())
    }

    @Test fun statusOtherThanOkShowsNothing() {
        start("ERROR", "202101010000")
        // waitFor uses its full five seconds here and must see neither a toast nor a dialog.
        assertFalse(waitFor { ShadowToast.getTextOfLatestToast() != null || ShadowAlertDialog.getLatestAlertDialog() != null })
    }

    @Test fun unreadableAppUrlIsUpdateError() {
        // No context matches /missing.apk, so HttpServer answers 404 and the download fails.
        val activity = start("OK", "202101010000", url + "missing.apk")
        assertTrue(waitFor { ShadowAlertDialog.getLatestAlertDialog() != null })
        ShadowAlertDialog.getLatestAlertDialog().getButton(BUTTON_POSITIVE).performClick()
        // The check waits until the error toast has appeared and the progress dialog is no longer
        // showing.
        assertTrue(waitFor { ShadowToast.getTextOfLatestToast() != null && !ShadowDialog.getLatestDialog().isShowing })
        assertEquals("Update error!", ShadowToast.getTextOfLatestToast())
        // A null nextStartedActivity also passes.
        assertNotEquals(Intent.ACTION_INSTALL_PACKAGE, shadowOf(activity).nextStartedActivity?.action)
    }
}
