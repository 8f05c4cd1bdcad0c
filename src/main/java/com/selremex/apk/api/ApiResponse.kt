/*
 * Envelope around every ApiService result: status, optional app settings and timestamp wrapped
 * around a payload of type T.
 */
package com.selremex.apk.api

import com.google.gson.annotations.SerializedName

data class ApiResponse<T>(
    val status: String = "",
    @SerializedName("app_settings")
    val appSettings: AppSettings? = null,
    val data: T? = null,
    val timestamp: Long = 0L
)
