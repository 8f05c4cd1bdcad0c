package com.selremex.apk.model

import com.google.gson.annotations.SerializedName
import java.io.Serializable

/**
 * Serializable because the playback screen receives channels as Intent extras.
 */
data class Channel(
    val id: Int = 0,

    val name: String = "",

    @SerializedName("stream_url")
    val streamUrl: String = ""
) : Serializable
