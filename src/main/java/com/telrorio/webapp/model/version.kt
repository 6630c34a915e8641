package com.telrorio.webapp.model

/** The update server's answer to GET version, read by Gson. */
class version {
    /**
     * Fields stay nullable because Gson leaves null any field the JSON lacks.
     */
    var status: String? = null
    var data: Data? = null

    class Data {
        var lastversion: String? = null
        var app_url: String? = null
        var changelog: String? = null
    }
}
