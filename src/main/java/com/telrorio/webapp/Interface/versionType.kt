/*
 * Retrofit API that checkversion builds: GET version?token=…, parsed into a version object.
 */
package com.telrorio.webapp.Interface

import com.telrorio.webapp.model.version
import retrofit2.Call
import retrofit2.http.GET
import retrofit2.http.Query

interface versionType {
    @GET("version")
    fun version_api(@Query("token") token: String?): Call<version>
}
