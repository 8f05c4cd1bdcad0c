/*
 * Tests each call of the Retrofit API against a MockWebServer bound to the port of API_BASE_URL.
 * In each test the server queues one reply that wraps the test's data in the status, data and
 * timestamp envelope. The call then runs synchronously. The test checks the path, method or body
 * the server recorded, and the fields Gson parsed from the reply.
 */
package com.selremex.apk.api

import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import retrofit2.Call
import java.net.InetAddress
import java.net.URI

class ApiServiceTest {
    private val server = MockWebServer()
    /**
     * The shared client is used unchanged, so its requests only reach this server because start
     * binds the port taken from API_BASE_URL.
     */
    private val api = RetrofitClient.instance

    @Before
    fun start() = server.start(InetAddress.getByName("127.0.0.1"), URI(System.getenv("API_BASE_URL")).port)

    @After
    fun stop() = server.shutdown()

    /** Answers the call with the envelope around data and returns the parsed body and request. */
    private fun <T> answer(call: Call<ApiResponse<T>>, data: String, settings: String = ""): Pair<ApiResponse<T>, RecordedRequest> {
        // settings is pasted in just before "data", so it must be empty or end with a comma, as
        // the settings argument in getAllDataNestsChannelsInCategories does.
        server.enqueue(MockResponse().setBody("""{"status":"success",$settings"data":$data,"timestamp":1700000000}"""))
        // takeRequest runs after execute, so it returns the request this call made; body()!! fails
        // the test if no body was parsed.
        return call.execute().body()!! to server.takeRequest()
    }

    @Test
    fun getAllDataNestsChannelsInCategories() {
        val (response, request) = answer(api.getAllData(),
            """[{"category_id":2,"category_name":"News","channels":[{"id":5,"name":"Five","stream_url":"http://s/5.wav"}]}]""",
            """"app_settings":{"version":"1.2","force_update":1},""")
        assertEquals("/api/get_all_data.php", request.path)
        assertEquals("success", response.status)
        assertEquals(1700000000L, response.timestamp)
        // Only version and force_update are sent; the two missing fields come back as 0 and null.
        assertEquals(AppSettings("1.2", 1, 0, null), response.appSettings)
        val category = response.data!!.single()
        assertEquals("News", category.categoryName)
        assertEquals("http://s/5.wav", category.channels.single().streamUrl)
    }

    @Test
    fun getCategoriesWithoutSettings() {
        val (response, request) = answer(api.getCategories(), """[{"id":2,"name":"News"}]""")
        assertEquals("/api/get_categories.php", request.path)
        // With no app_settings in the reply, appSettings is null rather than a default object.
        assertEquals(listOf(Category(2, "News")), response.data)
        assertNull(response.appSettings)
    }

    @Test
    fun getChannelsSendsTheCategory() {
        val (response, request) = answer(api.getChannels(3), """[{"id":7,"name":"Seven","stream_url":"http://s/7.wav"}]""")
        // The category id is sent as a query parameter, so it shows up in the recorded path.
        assertEquals("/api/get_channels.php?category_id=3", request.path)
        assertEquals("Seven", response.data!!.single().name)
    }

    @Test
    fun getAppSettingsKeepsAbsentFlagsAtZero() {
        val (response, request) = answer(api.getAppSettings(), """{"version":"2.0","maintenance_msg":"Back soon"}""")
        assertEquals("/api/get_app_settings.php", request.path)
        assertEquals(AppSettings("2.0", 0, 0, "Back soon"), response.data)
    }

    @Test
    fun reportBrokenStreamPostsChannelIdAndError() {
        val (response, request) = answer(api.reportBrokenStream(BrokenStreamReport(9, "Source error")), "\"ok\"")
        assertEquals("POST", request.method)
        assertEquals("/api/report_broken_stream.php", request.path)
        // The report goes out as a JSON body with snake_case keys, in the order channel_id then
        // error.
        assertEquals("""{"channel_id":9,"error":"Source error"}""", request.body.readUtf8())
        assertEquals("ok", response.data)
    }
}
