/*
 * Tests CacheManager and LogoCacheManager under Robolectric on the app's real storage. For
 * CacheManager it checks that values stored in the "selremex_cache" preferences are served for
 * five minutes after the time kept under key + "_time", then removed. It also checks that JSON
 * that no longer parses into the requested type reads as a miss, and that delete and clearAll
 * remove values and files in cacheDir/api_cache. For LogoCacheManager it checks that a logo is
 * looked up by channel id as cacheDir/logos/logo_<id>, with the given URL as the fallback.
 */
package com.selremex.apk.utils

import com.selremex.apk.api.AppSettings
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.io.File

@RunWith(RobolectricTestRunner::class)
class CacheManagersTest {
    private val context = RuntimeEnvironment.getApplication()
    private val cache = CacheManager(context)
    private val settings = AppSettings("1.0", 1, 0, "msg")

    /** Ages the stored value by rewriting the time that set stored beside it. */
    private fun age(key: String, ms: Long) = context.getSharedPreferences("selremex_cache", 0).edit()
        .putLong(key + "_time", System.currentTimeMillis() - ms).commit()

    @Test
    fun valueIsServedForFiveMinutesThenRemoved() {
        cache.set("settings", settings)
        // 5 minutes minus 5 s is still fresh; plus 5 s is expired. The 5 s margin absorbs the time
        // between writing the age and reading the value.
        age("settings", 5 * 60 * 1000L - 5000)
        assertEquals(settings, cache.get("settings", AppSettings::class.java))
        age("settings", 5 * 60 * 1000L + 5000)
        assertNull(cache.get("settings", AppSettings::class.java))
        // An expired read removes both the value and its time, leaving the preferences empty.
        assertTrue(context.getSharedPreferences("selremex_cache", 0).all.isEmpty())
    }

    @Test
    fun jsonThatNoLongerFitsIsAMiss() {
        // A list stored under the key reads back as null, not as an error, when asked for as
        // AppSettings.
        cache.set("settings", listOf(1, 2))
        assertNull(cache.get("settings", AppSettings::class.java))
    }

    @Test
    fun deleteAndClearAllRemoveValues() {
        cache.set("a", settings)
        cache.set("b", settings)
        cache.delete("a")
        assertNull(cache.get("a", AppSettings::class.java))
        assertEquals(settings, cache.get("b", AppSettings::class.java))
        // clearAll also empties api_cache, including a file the manager never wrote.
        File(context.cacheDir, "api_cache/old").writeText("x")
        cache.clearAll()
        assertNull(cache.get("b", AppSettings::class.java))
        assertEquals(0, File(context.cacheDir, "api_cache").list()!!.size)
    }

    @Test
    fun logoIsTheCachedFileElseTheUrl() {
        val logos = LogoCacheManager(context)
        // With no cached file, an empty URL gives null and any other URL is returned as is.
        assertNull(logos.getCachedLogo(4, ""))
        assertEquals("http://s/4.png", logos.getCachedLogo(4, "http://s/4.png"))
        val file = File(context.cacheDir, "logos/logo_4").apply { writeText("png") }
        assertEquals(file.absolutePath, logos.getCachedLogo(4, "http://s/4.png"))
        // After clearCache empties the logos directory, the lookup falls back to the URL again.
        logos.clearCache()
        assertEquals(0, File(context.cacheDir, "logos").list()!!.size)
        assertEquals("http://s/4.png", logos.getCachedLogo(4, "http://s/4.png"))
    }
}
