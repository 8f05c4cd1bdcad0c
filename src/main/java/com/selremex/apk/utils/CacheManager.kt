/*
 * Caches values as Gson JSON strings in a private SharedPreferences file, pairing each key with a
 * write timestamp stored under the key plus "_time". set writes both entries together. get decodes
 * the value only while it is at most five minutes old, and deletes both entries once the value is
 * stale. clearAll wipes every preference and also empties and recreates an "api_cache" directory
 * under the app cache dir.
 */
package com.selremex.apk.utils

import android.content.Context
import android.content.SharedPreferences
import androidx.core.content.edit
import com.google.gson.Gson
import java.io.File

class CacheManager(context: Context) {
    
    private val sharedPrefs: SharedPreferences = context.getSharedPreferences("selremex_cache", Context.MODE_PRIVATE)
    private val gson = Gson()
    private val cacheDir: File = File(context.cacheDir, "api_cache")
    
    init {
        if (!cacheDir.exists()) {
            cacheDir.mkdirs()
        }
    }
    
    fun <T> get(key: String, clazz: Class<T>): T? {
        return try {
            val cachedJson = sharedPrefs.getString(key, null) ?: return null
            // A missing timestamp reads as 0, so the age is huge and the entry counts as expired.
            // Example: stored at 1,000,000 ms and read at 1,400,000 ms gives an age of 400,000,
            // which is over 300,000, so the entry is deleted.
            val cacheTime = sharedPrefs.getLong(key + CACHE_TIME_SUFFIX, 0)
            
            // 缓存5分钟有效
            if (System.currentTimeMillis() - cacheTime > CACHE_EXPIRY_TIME) {
                delete(key)
                return null
            }
            
            gson.fromJson(cachedJson, clazz)
        } catch (e: Exception) {
            // Malformed JSON or a type mismatch also yields null, like a miss, but the entry is
            // left in place.
            null
        }
    }
    
    fun <T> set(key: String, data: T) {
        try {
            val json = gson.toJson(data)
            // Value and timestamp go into one edit block, so they are applied together.
            sharedPrefs.edit {
                putString(key, json)
                putLong(key + CACHE_TIME_SUFFIX, System.currentTimeMillis())
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }
    
    fun delete(key: String) {
        sharedPrefs.edit {
            remove(key)
            remove(key + CACHE_TIME_SUFFIX)
        }
    }
    
    fun clearAll() {
        sharedPrefs.edit { clear() }
        cacheDir.deleteRecursively()
        // The directory is recreated so that it still exists after clearing.
        cacheDir.mkdirs()
    }
    
    companion object {
        private const val CACHE_TIME_SUFFIX = "_time"
        private const val CACHE_EXPIRY_TIME = 5 * 60 * 1000L // 5分钟
    }
}
