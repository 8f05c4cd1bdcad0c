/*
 * Request body for a broken-stream report: a channel id plus error text, sent as JSON.
 */
package com.selremex.apk.api

import com.google.gson.annotations.SerializedName

data class BrokenStreamReport(
    @SerializedName("channel_id")
    val channelId: Int = 0,
    
    val error: String = ""
)
