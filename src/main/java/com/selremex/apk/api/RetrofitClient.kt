/*
 * Builds one shared ApiService: an OkHttp client with 30-second timeouts and a snake_case Gson
 * converter feed a lazily built Retrofit, which lazily creates the service on first access to
 * instance.
 */
package com.selremex.apk.api

import com.google.gson.FieldNamingPolicy
import com.google.gson.Gson
import com.google.gson.GsonBuilder
import okhttp3.OkHttpClient
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory
import java.util.concurrent.TimeUnit

object RetrofitClient {
    
    // The API_BASE_URL environment variable overrides the default base URL
    private val BASE_URL: String = System.getenv("API_BASE_URL") ?: "https://admin.example/api/"
    
    private val okHttpClient = OkHttpClient.Builder()
        .connectTimeout(30, TimeUnit.SECONDS)
        .readTimeout(30, TimeUnit.SECONDS)
        .writeTimeout(30, TimeUnit.SECONDS)
        .build()
    
    private val gson: Gson = GsonBuilder()
        .setFieldNamingStrategy(FieldNamingPolicy.LOWER_CASE_WITH_UNDERSCORES)
        .create()
    
    private val retrofit: Retrofit by lazy {
        // Retrofit's baseUrl throws if the URL is malformed or lacks a trailing slash.
        Retrofit.Builder()
            .baseUrl(BASE_URL)
            .client(okHttpClient)
            .addConverterFactory(GsonConverterFactory.create(gson))
            .build()
    }
    
    /**
     * Kotlin lazy is synchronized by default, so concurrent first accesses share one service
     * proxy.
     */
    val instance: ApiService by lazy {
        retrofit.create(ApiService::class.java)
    }
}
