/*
 * Downloads an update APK on a background thread into the app-specific external Downloads folder
 * as telrorio/app.apk, reporting progress in KiB on the dialog it was given. On success,
 * onPostExecute opens the system installer, using a FileProvider URI or a file URI depending on
 * the SDK level. On an IOException, doInBackground shows an error toast from a separate looper
 * thread and returns null, so onPostExecute only dismisses the dialog.
 */
package com.telrorio.webapp

import android.app.ProgressDialog
import android.content.Intent
import android.net.Uri
import android.os.AsyncTask
import android.os.Build
import android.os.Environment
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.util.Log
import android.widget.Toast
import androidx.core.content.FileProvider
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import java.net.HttpURLConnection
import java.net.URL

class MyAsyncTask(private var context: MainActivity, private var apkurl: String?, private var dialog:ProgressDialog) :
    AsyncTask<Any?, Any?, Any?>() {
    override fun doInBackground(vararg params: Any?): Any? {
        try {

            // A malformed URL throws MalformedURLException, an IOException, so it goes to the
            // catch block below.
            val url = URL(apkurl)

            Log.e("APK URL", url.toString())
            //connection
            val c = url.openConnection() as HttpURLConnection
            c.setRequestMethod("GET")
            c.setDoOutput(false)
            c.connect()


            val downloads = context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS)
            val dir = File(downloads, "telrorio")
            // Creates the folder when it is absent; the result is ignored, so an existing folder
            // is reused.
            dir.mkdirs()
            val outputFile = File(dir, "app.apk")
            // Opening the stream creates app.apk or truncates an existing copy, so each download
            // replaces the last one.
            val fos = FileOutputStream(outputFile)
            val input: InputStream = c.getInputStream()


            // Sets the dialog maximum in KiB using integer division. Example: 5,242,880 bytes
            // gives 5120. An unknown length of -1 gives 0.
            dialog.max = c.contentLength / 1024
            val buffer = ByteArray(1024)
            var len1 = 0
            while (input.read(buffer).also { len1 = it } != -1) {
                // Progress comes from the file's size before this chunk is written. Example: after
                // three 1024-byte writes the file holds 3072 bytes, so progress shows 3.
                dialog.setProgress((outputFile.length() / 1024).toInt())

                fos.write(buffer, 0, len1)
            }

            fos.close()
            input.close()
            c.disconnect()
            // A non-null result tells onPostExecute to start the install.
            return outputFile
        } catch (e: IOException) {
            e.printStackTrace()
            // A Toast needs a thread with a Looper. This thread prepares one, sends itself an
            // empty message and runs the loop, so handleMessage can show the toast.
            object : Thread() {
                override fun run() {
                    Looper.prepare()
                    val handler: Handler = object : Handler() {
                        override fun handleMessage(msg: Message) {
                            Toast.makeText(context, "Update error!", Toast.LENGTH_LONG).show()
                        }
                    }
                    handler.sendEmptyMessage(0)
                    Looper.loop()
                }
            }.start()
        }
        return null
    }

    override fun onPostExecute(result: Any?) {
        super.onPostExecute(result)
        // A null result means the download failed, so the dialog is only dismissed.
        if (result == null) {
            dialog.dismiss()
            return
        }

        val downloads = context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS )
        // Rebuilds the same path that doInBackground wrote to.
        val file = File(downloads, "telrorio/app.apk")

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {

            // From Android N on, file URIs passed to other apps throw, so a content URI is used
            // instead. The authority string must match the provider declared for this app.
            val fileUri: Uri? = FileProvider.getUriForFile(context, "com.telrorio.webapp.provider", file)

            val intent = Intent(Intent.ACTION_INSTALL_PACKAGE)
            intent.data = fileUri
            // The read grant lets the installer open the content URI, and NEW_TASK is added for
            // the new activity.
            intent.flags = Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_GRANT_WRITE_URI_PERMISSION
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            context.startActivity(intent)
        } else {
            val intent = Intent(Intent.ACTION_VIEW)
            val uri = Uri.fromFile(file)
            // Below Android N, a plain file URI with the APK MIME type is handed to the installer.
            intent.setDataAndType(uri, "application/vnd.android.package-archive")
            intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
            context.startActivity(intent)
        }

        dialog.dismiss()
    }
}
