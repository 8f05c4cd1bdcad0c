/*
 * Holds one category's id, name and channel list, as parsed from each element of the get_all_data
 * response.
 */
package com.selremex.apk.api

import com.google.gson.annotations.SerializedName
import com.selremex.apk.model.Channel

data class AllDataResponse(
    @SerializedName("category_id")
    val categoryId: Int = 0,
    
    @SerializedName("category_name")
    val categoryName: String = "",
    
    val channels: List<Channel> = emptyList()
)
