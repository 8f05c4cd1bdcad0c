/*
 * Resolves a channel's logo to a local file named logo_<channelId> under cache/logos when that
 * file exists, and otherwise to the given URL. clearCache empties that directory.
 */
package com.selremex.apk.utils

import android.content.Context
import java.io.File

/**
 * LOGO缓存管理类
 */
class LogoCacheManager(context: Context) {
    
    private val cacheDir: File = File(context.cacheDir, "logos")
    
    init {
        if (!cacheDir.exists()) {
            cacheDir.mkdirs()
        }
    }
    
    /**
     * 获取缓存的LOGO文件
     * @param channelId 频道ID
     * @param logoUrl LOGO原始URL
     * @return 缓存的文件路径，如果不存在则返回原始URL；URL为空时返回null
     */
    fun getCachedLogo(channelId: Int, logoUrl: String?): String? {
        if (logoUrl.isNullOrEmpty()) return null
        
        // The lookup uses only channelId, so a changed logoUrl still returns the old cached file
        // while it exists.
        val cacheFile = File(cacheDir, "logo_$channelId")
        return if (cacheFile.exists()) {
            cacheFile.absolutePath
        } else {
            logoUrl
        }
    }
    
    /**
     * 清理缓存
     */
    fun clearCache() {
        cacheDir.deleteRecursively()
        // The directory is recreated so later lookups and writes find it.
        cacheDir.mkdirs()
    }
}
