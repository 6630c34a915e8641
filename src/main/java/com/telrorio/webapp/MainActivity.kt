/*
 * Hosts a full-screen WebView that loads a fixed start page with JavaScript, DOM storage, multiple
 * windows and cookies enabled. During onCreate it requests storage permissions, then asks a remote
 * version service through Retrofit for the latest version. If that number is higher than the app's
 * version name, a dialog offers the update, and MyAsyncTask downloads and installs it. The
 * WebView, its chrome client and the fullscreen view state sit in module-level variables that
 * other classes in the module can also read and write. Lifecycle callbacks forward pause and
 * resume to the WebView and leave fullscreen on stop.
 */
package com.telrorio.webapp

import android.Manifest
import android.app.Activity
import android.app.AlertDialog
import android.app.ProgressDialog
import android.content.Context
import android.content.DialogInterface
import android.content.pm.PackageManager
import android.graphics.Color
import android.os.Bundle
import android.text.Html
import android.util.Log
import android.view.View
import android.view.WindowManager
import android.webkit.CookieManager
import android.webkit.WebChromeClient
import android.webkit.WebView
import android.widget.FrameLayout
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import com.telrorio.webapp.Interface.checkversion
import com.telrorio.webapp.model.version
import java.util.ArrayList
import java.util.Arrays
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * Holds the version name as text; checkversion parses it as a Long.
 */
var appversion: String? = null

/**
 * Module-level state, internal, so any class in this module can read and change it.
 */
internal var customViewContainer: FrameLayout? = null
internal var customViewCallback: WebChromeClient.CustomViewCallback? = null
internal var webView: WebView? = null
internal var mContainer: FrameLayout? = null
/**
 * Sent to version_api with each version check; it starts as null.
 */
internal var token: String? = null
internal var webViewPop: WebView? = null
/**
 * A non-null value means a fullscreen custom view is showing, as inCustomView reports.
 */
internal var mCustomView: View? = null

internal var mWebChromeClient: MyWebChromeClient? = null

internal var mContext: Context? = null

/**
 * All dynamic permissions required for this App
 */
internal val REQUIRED_SDK_PERMISSIONS =
    arrayOf(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE)

/**
 * Has the same value, 1, as REQUEST_EXTERNAL_STORAGE, so results of both permission requests pass
 * the request-code check in onRequestPermissionsResult.
 */
internal var REQUEST_CODE_ASK_PERMISSIONS = 1

class MainActivity : AppCompatActivity() {
    /**
     * Checking permission.
     */
    private val REQUEST_EXTERNAL_STORAGE = 1
    private val PERMISSIONS_STORAGE = arrayOf(
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE
    )
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)

        // Must be set before the version callback runs, because checkversion dereferences it with
        // !!.
        appversion=BuildConfig.VERSION_NAME
        // Both calls may start a permission request; the second one asks again whenever write
        // access is still missing.
        checkPermissions()
        verifyStoragePermissions(this)

        checknewversion()


            // Keeps the screen on and hides the status bar while this activity is shown.
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            getWindow().setFlags(
                WindowManager.LayoutParams.FLAG_FULLSCREEN,
                    WindowManager.LayoutParams.FLAG_FULLSCREEN
            );
        actionBar?.hide()


        webView = findViewById(R.id.webview)
        mContainer = findViewById(R.id.webview_frame)
        customViewContainer = findViewById(R.id.customViewContainer)


        // With multiple windows enabled, window.open calls from pages go to the chrome client
        // instead of loading in this view.
        webView!!.settings.javaScriptEnabled = true
        webView!!.settings.javaScriptCanOpenWindowsAutomatically = true
        webView!!.settings.useWideViewPort = true
        webView!!.settings.domStorageEnabled = true
        webView!!.settings.setSupportMultipleWindows(true)
        // The prefix is added to the default user agent, so every request from this WebView
        // carries it in its User-Agent header.
        webView!!.settings.userAgentString = "webapp - " + webView!!.settings.userAgentString

        val cookieManager = CookieManager.getInstance()
        cookieManager.setAcceptCookie(true)
        cookieManager.acceptCookie()
        CookieManager.setAcceptFileSchemeCookies(true)
        CookieManager.getInstance().setAcceptCookie(true);
        // Third-party cookies are allowed only for this WebView instance.
        CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
        webView?.setWebViewClient(MyWebViewClient(this))


        // Stored at module level so hideCustomView calls onHideCustomView on the same client that
        // the WebView uses.
        mWebChromeClient =MyWebChromeClient(this)
        webView!!.webChromeClient =mWebChromeClient


        // Loaded after both clients are attached, so the first page load already goes through
        // them.
        webView?.loadUrl("https://streaming.example")
        mContext=getApplicationContext()

    }

    /**
     * Requests read and write access together whenever write access is missing; a null activity
     * throws at the !!.
     */
    private fun verifyStoragePermissions(activity: Activity?) {
        val permission = ActivityCompat.checkSelfPermission(activity!!, Manifest.permission.WRITE_EXTERNAL_STORAGE)
        if (permission != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(activity, PERMISSIONS_STORAGE, REQUEST_EXTERNAL_STORAGE)
        }
    }
    /**
     * Collects the permissions that are not yet granted and requests only those. When none are
     * missing, it builds an all-granted result and calls the result handler directly, so both
     * cases end in the same check.
     */
    private fun checkPermissions() {
        val missingPermissions: MutableList<String> = ArrayList()
        // check all required dynamic permissions
        for (permission in REQUIRED_SDK_PERMISSIONS) {
            val result = ContextCompat.checkSelfPermission(this, permission)
            if (result != PackageManager.PERMISSION_GRANTED) {
                missingPermissions.add(permission)
            }
        }
        if (!missingPermissions.isEmpty()) {
            // request all missing permissions
            val permissions = missingPermissions.toTypedArray()
            ActivityCompat.requestPermissions(this,
                    permissions,
                    REQUEST_CODE_ASK_PERMISSIONS)
        } else {
            val grantResults = IntArray(REQUIRED_SDK_PERMISSIONS.size)
            Arrays.fill(grantResults, PackageManager.PERMISSION_GRANTED)
            onRequestPermissionsResult(REQUEST_CODE_ASK_PERMISSIONS,
                    REQUIRED_SDK_PERMISSIONS,
                    grantResults)
        }
    }

    /**
     * Handle permissions
     */
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        // Scans from the last result to the first and stops at the first denial it finds. Example:
        // for [READ, WRITE] with results [GRANTED, DENIED], index 1 fails, the toast names WRITE
        // and the activity finishes.
        if (requestCode == REQUEST_CODE_ASK_PERMISSIONS) {
            var index = permissions.size - 1
            while (index >= 0) {
                if (grantResults[index] != PackageManager.PERMISSION_GRANTED) {
                    val message="Required permission '" + permissions[index] + "' not granted, exiting"
                    Toast.makeText(this, message, Toast.LENGTH_LONG).show()
                    finish()
                    return
                }
                --index
            }
        }
    }


    /**
     * Runs asynchronously through enqueue. A failed call is only logged, and an unsuccessful
     * response or any status other than "OK" leaves the app unchanged.
     */
    private fun checknewversion() {
        val myApi = checkversion.versiontype.versionType_api
        val call = myApi.version_api(token)
        call.enqueue(object : Callback<version> {
            override fun onFailure(call: Call<version>, t: Throwable) {
                Log.d("++ErrorConnectApi++", "Error" + t.message)
            }

            override fun onResponse(call: Call<version>, response: Response<version>) {
                // body() is null for unsuccessful responses, so status is then null as well.
                val status = response.body()?.status

                if (response.isSuccessful && status == "OK") {
                    val lastversion = response.body()?.data?.lastversion
                    val app_url = response.body()?.data?.app_url
                    val logversion = response.body()?.data?.changelog
                    // Only the latest version and the download URL decide the next step; the
                    // changelog is just logged.
                    checkversion(lastversion, app_url)
                    Log.d("Log Version", logversion)
                }
            }
        })
    }

    /**
     * Both version strings must be whole numbers: toLong throws NumberFormatException otherwise,
     * and !! throws on null. Example: current "12" and latest "13" gives 12 < 13, so the dialog
     * appears; equal or higher values only show the toast.
     */
    private fun checkversion(lastversion: String?, appUrl: String?) {
        val currentversion = appversion!!.toLong()

        val newversion = lastversion!!.toLong()

        if (currentversion < newversion) {
                val details = Html.fromHtml("<font color='#ffffff'>" + "<b>" + resources.getString(R.string.new_version_title) + "</b>" + "<br><br>" + resources.getString(R.string.new_version_text) + "</font>").toString()
                val ad = AlertDialog.Builder(this)
                ad.setMessage(details)
                // The negative button has an empty listener, so clicking it only closes the
                // dialog.
                ad.setNegativeButton(Html.fromHtml("<font color='#ffffff'>No</font>"), DialogInterface.OnClickListener { dialog, which -> })
                // The positive button starts the download with the URL from the version response.
                ad.setPositiveButton(Html.fromHtml("<font color='#ffffff'>" + resources.getString(R.string.ok) + "</font>"), DialogInterface.OnClickListener { dialog, which -> Update(appUrl) })
                val dialog = ad.create()
                dialog.show()
                // The buttons are read after show(), because the dialog creates them only then.
                val negative = dialog.getButton(DialogInterface.BUTTON_NEGATIVE)
                val positive = dialog.getButton(DialogInterface.BUTTON_POSITIVE)
                // Both buttons are made focusable and switch to colorPrimary while focused, so key
                // or remote navigation shows which button is selected.
                negative.setBackgroundColor(Color.parseColor("#333333"))
                negative.isFocusable=true
                positive.setBackgroundColor(Color.parseColor("#333333"))
                positive.isFocusable=true
                negative.onFocusChangeListener = View.OnFocusChangeListener { v, hasFocus ->
                    if (hasFocus) {
                        negative.setBackgroundResource(R.color.colorPrimary)
                    } else {
                        negative.setBackgroundColor(Color.parseColor("#333333"))
                    }
                }
                positive.onFocusChangeListener = View.OnFocusChangeListener { v, hasFocus ->
                    if (hasFocus) {
                        positive.setBackgroundResource(R.color.colorPrimary)
                    } else {
                        positive.setBackgroundColor(Color.parseColor("#333333"))
                    }
                }


        }else{ Toast.makeText(getApplicationContext(), "This is last version", Toast.LENGTH_SHORT).show() }
    }
    /**
     * Shows a non-cancellable horizontal progress dialog, then hands it to MyAsyncTask, which
     * replaces max with the download size in KiB and advances the progress.
     */
    private fun Update(apkurl: String?) {
            val progressDialog = ProgressDialog(this)
            progressDialog.setIndeterminate(false)
            progressDialog.setMessage("Download update, please wait")
            progressDialog.setCancelable(false)
            // MyAsyncTask overwrites this value once the response length is known.
            progressDialog.max = 10
            progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL)
            progressDialog.show()

            MyAsyncTask(this, apkurl, progressDialog).execute()

    }

    override fun onBackPressed() {

        // Back steps through the WebView's history first; with no history left it falls back to
        // the default action, which finishes the activity.
        if (webView!!.canGoBack()) {
            if (webView != null) {
                webView!!.goBack()
            }
        } else {
            super.onBackPressed()
        }
    }

    /** Check if we're in fullscreen mode.  */
    fun inCustomView(): Boolean {
        return mCustomView != null
    }

    /** Leave fullscreen mode by hiding the custom view.  */
    fun hideCustomView() {
        // Requires onCreate to have set mWebChromeClient; otherwise the !! throws.
        mWebChromeClient!!.onHideCustomView()
    }

    override fun onPause() {
        super.onPause()
        // Pauses WebView work such as animations while the activity is not in the foreground;
        // onResume resumes it.
        webView!!.onPause()
    }

    override fun onResume() {
        super.onResume()
        webView!!.onResume()
    }

    override fun onStop() {
        super.onStop()
        // Leaves fullscreen when the activity stops, so the custom view does not stay up after the
        // activity returns.
        if (inCustomView()) {
            hideCustomView()
        }
    }


}
