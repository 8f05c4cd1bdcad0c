/*
 * Holds server-side app version, maintenance message and two flags read from the settings
 * endpoint.
 */
package com.selremex.apk.api

import com.google.gson.annotations.SerializedName

/**
 * Flags are typed Int rather than Boolean, so JSON values like 0 or 1 map directly.
 */
data class AppSettings(
    val version: String = "",
    
    @SerializedName("force_update")
    val forceUpdate: Int = 0,
    
    @SerializedName("maintenance_mode")
    val maintenanceMode: Int = 0,
    
    @SerializedName("maintenance_msg")
    val maintenanceMsg: String? = null
)
