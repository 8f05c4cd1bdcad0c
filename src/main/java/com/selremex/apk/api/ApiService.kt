/*
 * Retrofit interface describing the backend's GET and POST endpoints; each method returns an
 * unexecuted Call, which must be executed or enqueued, and its JSON body is parsed into an
 * ApiResponse envelope.
 */
package com.selremex.apk.api

import com.selremex.apk.model.Channel
import retrofit2.Call
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.Query

interface ApiService {
    
    /**
     * Paths are relative, so they resolve against RetrofitClient's base URL.
     */
    @GET("get_all_data.php")
    fun getAllData(): Call<ApiResponse<List<AllDataResponse>>>
    
    @GET("get_categories.php")
    fun getCategories(): Call<ApiResponse<List<Category>>>
    
    /**
     * The id becomes a query parameter, e.g. getChannels(3) requests
     * get_channels.php?category_id=3.
     */
    @GET("get_channels.php")
    fun getChannels(@Query("category_id") categoryId: Int): Call<ApiResponse<List<Channel>>>
    
    @GET("get_app_settings.php")
    fun getAppSettings(): Call<ApiResponse<AppSettings>>
    
    /**
     * The Gson converter serializes the report as the JSON request body.
     */
    @POST("report_broken_stream.php")
    fun reportBrokenStream(@Body report: BrokenStreamReport): Call<ApiResponse<String>>
}
