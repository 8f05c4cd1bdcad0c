/*
 * Drives PlaybackActivity under Robolectric against a MockWebServer on the port of API_BASE_URL.
 * The server records broken-stream reports and serves generated WAV streams, plus a non-stream at
 * /broken, a stream whose headers come one second late, and a stream that fails three times. Each
 * test opens the activity with an intent holding a channel and the channel list. It then clicks
 * views or sends key events, idling the main looper after each step so posted work runs. Finally
 * it checks the shown name, view visibility, icons and the Media3 player's state. Tests that wait
 * for playback or retries step Robolectric's clock and real time together, because the player
 * loads streams on its own threads.
 */
package com.selremex.apk.ui

import android.content.Intent
import android.content.res.Configuration
import android.os.Looper
import android.os.SystemClock
import android.view.KeyEvent
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.media3.common.Player
import androidx.media3.ui.PlayerView
import androidx.recyclerview.widget.RecyclerView
import com.selremex.apk.R
import com.selremex.apk.model.Channel
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import okio.Buffer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast
import java.net.InetAddress
import java.net.URI
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.time.Duration
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicInteger

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ClockedAudioTrack::class])
class PlaybackActivityTest {
    private val server = MockWebServer()
    /**
     * Thread-safe lists, because the dispatcher adds to them on the server's threads while the
     * test reads them.
     */
    private val reports = CopyOnWriteArrayList<String>()
    private val brokenLoadTimes = CopyOnWriteArrayList<Long>()
    /**
     * getAndDecrement returns 3, 2 and 1 on the first three requests to /flaky.wav, which fail;
     * the fourth sees 0 and gets a WAV.
     */
    private val flakyFailures = AtomicInteger(3)
    private lateinit var controller: ActivityController<PlaybackActivity>
    /**
     * These are getters, so they read the current controller each time, including after a test
     * calls open a second time.
     */
    private val activity get() = controller.get()
    private val player get() = view<PlayerView>(R.id.player_view).player!!

    @Before
    fun startServer() {
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse = when (request.path) {
                "/api/report_broken_stream.php" -> {
                    reports += request.body.readUtf8()
                    MockResponse().setBody("""{"status":"success"}""")
                }
                "/broken" -> {
                    // Records Robolectric's clock at each load, so the gaps between retries can be
                    // checked against the backoff.
                    brokenLoadTimes += SystemClock.uptimeMillis()
                    MockResponse().setBody("not a stream")
                }
                "/slow.wav" -> wav().setHeadersDelay(1, TimeUnit.SECONDS)
                "/flaky.wav" -> if (flakyFailures.getAndDecrement() > 0) MockResponse().setBody("not yet") else wav()
                else -> wav()
            }
        }
        server.start(InetAddress.getByName("127.0.0.1"), URI(System.getenv("API_BASE_URL")).port)
    }

    @After
    fun stopServer() {
        controller.destroy()
        server.shutdown()
    }

    /** 30 s of 8 kHz 16-bit mono silence: PCM needs no decoder under Robolectric. */
    private fun wav(): MockResponse {
        // 8000 samples a second × 2 bytes × 30 s = 480000 bytes of zeros after the header.
        val bytes = 8000 * 2 * 30
        // 44-byte PCM header: RIFF size 36 + data length, a 16-byte fmt chunk, format 1, 1
        // channel, 8000 Hz, byte rate 16000 (8000 × 2), block align 2, 16 bits, then the data
        // length.
        val wav = ByteBuffer.allocate(44 + bytes).order(ByteOrder.LITTLE_ENDIAN)
            .put("RIFF".toByteArray()).putInt(36 + bytes).put("WAVEfmt ".toByteArray()).putInt(16)
            .putShort(1).putShort(1).putInt(8000).putInt(16000).putShort(2).putShort(16)
            .put("data".toByteArray()).putInt(bytes)
        return MockResponse().setBody(Buffer().write(wav.array()))
    }

    private fun channel(id: Int, name: String, path: String) = Channel(id, name, server.url(path).toString())

    /**
     * A null channel leaves out the "channel" extra; the list always goes as an ArrayList so it
     * can be stored as a Serializable extra.
     */
    private fun open(channel: Channel?, vararg list: Channel) {
        val intent = Intent(RuntimeEnvironment.getApplication(), PlaybackActivity::class.java)
            .putExtra("channel_list", arrayListOf(*list))
        channel?.let { intent.putExtra("channel", it) }
        // setup takes the activity through create, start and resume, so the player exists before
        // any assertion.
        controller = Robolectric.buildActivity(PlaybackActivity::class.java, intent).setup()
        shadowOf(Looper.getMainLooper()).idle()
    }

    /** Moves Robolectric's clock in small steps, giving the player's threads real time too. */
    private fun runUntil(condition: () -> Boolean) {
        // The 20 s bound is wall-clock time, not Robolectric time; a condition that never holds
        // fails with "timed out".
        val end = System.currentTimeMillis() + 20000
        while (!condition()) {
            assertTrue("timed out", System.currentTimeMillis() < end)
            idleFor(10)
            Thread.sleep(5)
        }
    }

    private fun idleFor(ms: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    private fun key(code: Int) {
        // Only ACTION_DOWN is sent, so each call is a single press.
        activity.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, code))
        shadowOf(Looper.getMainLooper()).idle()
    }

    private fun click(id: Int) {
        view<View>(id).performClick()
        shadowOf(Looper.getMainLooper()).idle()
    }

    private fun <T : View> view(id: Int): T = activity.findViewById(id)
    private fun visible(id: Int) = view<View>(id).visibility == View.VISIBLE
    private fun shownName() = view<TextView>(R.id.player_channel_name).text.toString()
    /**
     * Icons are compared by the resource id the drawable was made from.
     */
    private fun icon(id: Int) = shadowOf(view<ImageView>(id).drawable).createdFromResId
    private fun streamPath() = player.currentMediaItem!!.localConfiguration!!.uri.path

    @Test
    fun opensTheChannelAndPlaysItsStream() {
        open(channel(1, "One", "/slow.wav"), channel(1, "One", "/slow.wav"))
        assertEquals("One", shownName())
        // The loading view is up because /slow.wav holds its headers back for one second.
        assertTrue(visible(R.id.playback_loading))
        runUntil { player.isPlaying }
        assertFalse(visible(R.id.playback_loading))
        val request = server.takeRequest()
        assertEquals("/slow.wav", request.path)
        // Every stream request carries the app's own User-Agent.
        assertEquals("SelreMexTV/1.0", request.getHeader("User-Agent"))

        key(KeyEvent.KEYCODE_MENU)
        // The controls hide exactly 8000 ms after MENU: still shown at 7999 ms, gone after one
        // more.
        idleFor(7999)
        assertTrue(visible(R.id.controls_group))
        idleFor(1)
        assertFalse(visible(R.id.controls_group))
        key(KeyEvent.KEYCODE_MENU)
        assertTrue(visible(R.id.controls_group))
        idleFor(8000)
        // Once the controls are hidden, a click on the player view brings them back.
        click(R.id.player_view)
        assertTrue(visible(R.id.controls_group))
    }

    @Test
    fun playPauseFollowsThePlayer() {
        open(channel(1, "One", "/one.wav"), channel(1, "One", "/one.wav"))
        runUntil { player.isPlaying }
        assertEquals(android.R.drawable.ic_media_pause, icon(R.id.iv_play_pause))
        click(R.id.iv_play_pause)
        assertFalse(player.playWhenReady)
        assertEquals(android.R.drawable.ic_media_play, icon(R.id.iv_play_pause))
        // Both DPAD_CENTER and ENTER toggle play and pause, like the play/pause button.
        key(KeyEvent.KEYCODE_DPAD_CENTER)
        assertTrue(player.isPlaying)
        assertEquals(android.R.drawable.ic_media_pause, icon(R.id.iv_play_pause))
        key(KeyEvent.KEYCODE_ENTER)
        assertFalse(player.playWhenReady)
    }

    @Test
    fun nextAndPreviousWrapAroundTheList() {
        val list = arrayOf(channel(1, "One", "/1.wav"), channel(2, "Two", "/2.wav"), channel(3, "Three", "/3.wav"))
        open(list[0], *list)
        click(R.id.btn_next)
        assertEquals("Two", shownName())
        assertEquals("/2.wav", streamPath())
        // From Two, two presses go to Three and then wrap to One; prev from One wraps to Three.
        key(KeyEvent.KEYCODE_DPAD_RIGHT)
        key(KeyEvent.KEYCODE_DPAD_RIGHT)
        assertEquals("One", shownName())
        click(R.id.btn_prev)
        assertEquals("Three", shownName())
        key(KeyEvent.KEYCODE_DPAD_LEFT)
        assertEquals("Two", shownName())
        assertEquals("/2.wav", streamPath())
    }

    @Test
    fun sidebarListsChannelsAndPlaysThePickedOne() {
        val list = arrayOf(channel(1, "One", "/1.wav"), channel(2, "Two", "/2.wav"), channel(3, "Three", "/3.wav"))
        open(list[0], *list)
        click(R.id.btn_sidebar)
        assertTrue(visible(R.id.sidebar_channels))
        val sidebar = view<RecyclerView>(R.id.sidebar_channels)
        // Each row is read as a TextView directly, so the row layout's root is the name view.
        assertEquals(listOf("One", "Two", "Three"), (0 until sidebar.childCount).map { (sidebar.getChildAt(it) as TextView).text.toString() })
        sidebar.getChildAt(2).performClick()
        assertEquals("Three", shownName())
        assertEquals("/3.wav", streamPath())
        assertFalse(visible(R.id.sidebar_channels))
        // After the pick, next moves on from Three and wraps to One, so the index follows the
        // picked channel.
        key(KeyEvent.KEYCODE_DPAD_RIGHT)
        assertEquals("One", shownName())

        // UP opens the sidebar, and BACK closes it without leaving the screen.
        key(KeyEvent.KEYCODE_DPAD_UP)
        assertTrue(visible(R.id.sidebar_channels))
        key(KeyEvent.KEYCODE_BACK)
        assertFalse(visible(R.id.sidebar_channels))
        key(KeyEvent.KEYCODE_DPAD_DOWN)
        key(KeyEvent.KEYCODE_DPAD_LEFT)
        assertFalse(visible(R.id.sidebar_channels))
        key(KeyEvent.KEYCODE_DPAD_DOWN)
        // After DOWN and 8000 ms, neither the controls nor the sidebar are shown.
        idleFor(8000)
        assertFalse(visible(R.id.controls_group))
        assertFalse(visible(R.id.sidebar_channels))
    }

    @Test
    fun whileTheSidebarIsOpenSideKeysAndBackStayInIt() {
        val list = arrayOf(channel(1, "One", "/1.wav"), channel(2, "Two", "/2.wav"))
        open(list[0], *list)
        key(KeyEvent.KEYCODE_DPAD_UP)
        // While the sidebar is open, RIGHT and LEFT leave the channel as One.
        key(KeyEvent.KEYCODE_DPAD_RIGHT)
        assertEquals("One", shownName())
        assertTrue(visible(R.id.sidebar_channels))
        key(KeyEvent.KEYCODE_DPAD_LEFT)
        assertEquals("One", shownName())
        key(KeyEvent.KEYCODE_DPAD_UP)
        // BACK with the sidebar open does not finish the activity.
        key(KeyEvent.KEYCODE_BACK)
        assertFalse(activity.isFinishing)
    }

    @Test
    fun muteSetsTheVolumeAndIcon() {
        open(channel(1, "One", "/1.wav"), channel(1, "One", "/1.wav"))
        // Each click toggles the volume between 0 and 1 and swaps the icon to match.
        click(R.id.btn_mute)
        assertEquals(0f, player.volume)
        assertEquals(android.R.drawable.ic_lock_silent_mode, icon(R.id.btn_mute))
        click(R.id.btn_mute)
        assertEquals(1f, player.volume)
        assertEquals(android.R.drawable.ic_lock_silent_mode_off, icon(R.id.btn_mute))
    }

    @Test
    fun pictureInPictureHidesControlsAndKeepsPlaying() {
        open(channel(1, "One", "/1.wav"), channel(1, "One", "/1.wav"))
        // Leaving the app by itself puts the activity into picture-in-picture.
        controller.userLeaving()
        assertTrue(activity.isInPictureInPictureMode)
        controller.destroy()

        open(channel(1, "One", "/1.wav"), channel(1, "One", "/1.wav"))
        key(KeyEvent.KEYCODE_DPAD_UP)
        click(R.id.btn_pip)
        assertTrue(activity.isInPictureInPictureMode)
        // The test calls the mode callback itself, acting as the host would.
        activity.onPictureInPictureModeChanged(true, Configuration())
        assertFalse(visible(R.id.controls_group))
        assertFalse(visible(R.id.sidebar_channels))
        // While in picture-in-picture, pausing and stopping keep playWhenReady true.
        controller.pause().stop()
        assertTrue(player.playWhenReady)
        activity.onPictureInPictureModeChanged(false, Configuration())
        assertTrue(visible(R.id.controls_group))
    }

    @Test
    fun stopOutsidePictureInPicturePauses() {
        open(channel(1, "One", "/1.wav"), channel(1, "One", "/1.wav"))
        // Outside picture-in-picture, stop clears playWhenReady.
        controller.pause().stop()
        assertFalse(player.playWhenReady)
    }

    @Test
    fun brokenStreamIsReportedRetriedThenLeft() {
        open(channel(7, "Broken", "/broken"), channel(7, "Broken", "/broken"))
        runUntil { activity.isFinishing }
        // 4 loads: the first try plus 3 retries before the activity gives up and finishes.
        assertEquals(4, brokenLoadTimes.size)
        val waits = brokenLoadTimes.zipWithNext { a, b -> b - a }
        // The waits between loads must fall in [1000, 1500), [2000, 2500) and [4000, 4500) ms, so
        // each backoff doubles.
        listOf(1000L, 2000L, 4000L).zip(waits).forEach { (backoff, wait) -> assertTrue("$waits", wait in backoff until backoff + 500) }
        assertEquals("Stream unavailable. Returning to channels...", ShadowToast.getTextOfLatestToast())
        // Reports arrive asynchronously, so the test waits for all four, one per failed load.
        runUntil { reports.size == 4 }
        assertTrue(reports.all { it.startsWith("""{"channel_id":7,"error":"""") })
    }

    @Test
    fun readyRestoresTheRetryBudget() {
        val list = arrayOf(channel(1, "Flaky", "/flaky.wav"), channel(7, "Broken", "/broken"))
        // /flaky.wav fails three times and then plays, so the retry count has already reached its
        // limit of 3 by the time it gets ready.
        open(list[0], *list)
        runUntil { player.isPlaying }
        // The current toast count is a baseline, so the wait below ends on the first toast after
        // switching channel.
        val toasts = ShadowToast.shownToastCount()
        key(KeyEvent.KEYCODE_DPAD_RIGHT)
        runUntil { ShadowToast.shownToastCount() > toasts }
        // The broken channel's first error says 1/3, not a higher count, and the activity stays
        // open, so reaching ready reset the count.
        assertEquals("Stream error. Retrying (1/3)...", ShadowToast.getTextOfLatestToast())
        assertFalse(activity.isFinishing)
    }

    @Test
    fun backButtonAndBackKeyLeave() {
        open(channel(1, "One", "/1.wav"), channel(1, "One", "/1.wav"))
        // Both the back button and the BACK key finish the activity.
        click(R.id.btn_back)
        assertTrue(activity.isFinishing)
        controller.destroy()
        open(channel(1, "One", "/1.wav"), channel(1, "One", "/1.wav"))
        key(KeyEvent.KEYCODE_BACK)
        assertTrue(activity.isFinishing)
    }

    @Test
    fun withoutAChannelThePlayerStaysIdle() {
        open(null, channel(1, "One", "/1.wav"), channel(2, "Two", "/2.wav"))
        // With no channel extra, the name is empty and the player stays idle, with no media
        // loaded.
        assertEquals("", shownName())
        assertEquals(Player.STATE_IDLE, player.playbackState)
        key(KeyEvent.KEYCODE_DPAD_RIGHT)
        // RIGHT then plays the first channel in the list.
        assertEquals("One", shownName())
    }
}
