package com.telrorio.webapp.Interface

import android.os.Handler
import android.os.Looper
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

object checkversion {
    /** The update server's address; a change takes effect on the next call. */
    var baseUrl = "https://streaming.example/"

    object versiontype {
        /**
         * A getter, so every read builds a new Retrofit client. Retrofit rejects a baseUrl that
         * does not end with "/".
         */
        val versionType_api: versionType
            get() = Retrofit.Builder()
                .baseUrl(baseUrl)
                .addConverterFactory(GsonConverterFactory.create())
                // callbacks on the main thread, as Retrofit gives them on a device
                .callbackExecutor { Handler(Looper.getMainLooper()).post(it) }
                .build()
                .create(versionType::class.java)
    }
}
