package com.selremex.apk.ui

import android.content.Intent
import android.content.res.Configuration
import android.os.Looper
import android.view.KeyEvent
import android.view.View
import android.widget.TextView
import androidx.media3.ui.PlayerView
import androidx.recyclerview.widget.RecyclerView
import com.selremex.apk.R
import com.selremex.apk.api.RetrofitClient
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import java.time.Duration

/**
 * The README's start, kept out of `mvn test`: fetches all data from the API at API_BASE_URL,
 * opens the playback screen on the first channel with its category's list, as the app's channel
 * list would, then runs the comma-separated steps of -Dsteps (key names such as DPAD_RIGHT or
 * BACK, view id names such as btn_mute, HOME, or waitN for N ms) and prints what the screen shows
 * after each.
 */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ClockedAudioTrack::class])
class StartPlayback {
    @Test
    fun start() {
        val category = RetrofitClient.instance.getAllData().execute().body()!!.data!!.first { it.channels.isNotEmpty() }
        val intent = Intent(RuntimeEnvironment.getApplication(), PlaybackActivity::class.java)
            .putExtra("channel", category.channels[0])
            .putExtra("channel_list", ArrayList(category.channels))
        val controller = Robolectric.buildActivity(PlaybackActivity::class.java, intent).setup()
        val activity = controller.get()
        run(1000)
        show(activity, "open ${category.categoryName}")
        for (step in System.getProperty("steps", "").split(',').map { it.trim() }.filter { it.isNotEmpty() }) {
            val wasInPip = activity.isInPictureInPictureMode
            val viewId = activity.resources.getIdentifier(step, "id", activity.packageName)
            when {
                step == "HOME" -> controller.userLeaving().pause()
                step.startsWith("wait") -> run(step.removePrefix("wait").toLong())
                viewId != 0 -> activity.findViewById<View>(viewId).performClick()
                else -> KeyEvent.keyCodeFromString("KEYCODE_$step").let { code ->
                    // The host moves focus on an arrow key that nothing takes; Robolectric's dispatch does not.
                    val direction = mapOf(KeyEvent.KEYCODE_DPAD_UP to View.FOCUS_UP, KeyEvent.KEYCODE_DPAD_DOWN to View.FOCUS_DOWN,
                        KeyEvent.KEYCODE_DPAD_LEFT to View.FOCUS_LEFT, KeyEvent.KEYCODE_DPAD_RIGHT to View.FOCUS_RIGHT)[code]
                    if (!activity.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, code)) && direction != null) {
                        activity.window.decorView.findFocus()?.focusSearch(direction)?.requestFocus(direction)
                    }
                    activity.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, code))
                }
            }
            // The host tells the screen that it now shows in the small window.
            if (activity.isInPictureInPictureMode && !wasInPip) activity.onPictureInPictureModeChanged(true, Configuration())
            run(300)
            show(activity, step)
            if (activity.isFinishing) break
        }
        controller.pause().stop().destroy()
    }

    /** Runs the screen for ms of Robolectric's clock, in small steps that give the player's threads real time. */
    private fun run(ms: Long) {
        repeat((ms / 10).toInt()) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10))
            Thread.sleep(3)
        }
    }

    private fun show(activity: PlaybackActivity, step: String) {
        val player = activity.findViewById<PlayerView>(R.id.player_view).player!!
        val sidebar = activity.findViewById<RecyclerView>(R.id.sidebar_channels)
        val items = (0 until sidebar.childCount).map { (sidebar.getChildAt(it) as TextView).text }
        fun shown(id: Int) = if (activity.findViewById<View>(id).visibility == View.VISIBLE) "shown" else "hidden"
        println("[$step] channel: ${activity.findViewById<TextView>(R.id.player_channel_name).text}" +
            " | ${if (player.isPlaying) "playing" else if (shown(R.id.playback_loading) == "shown") "loading" else "paused"} | ${if (player.volume == 0f) "muted" else "sound on"}" +
            " | controls ${shown(R.id.controls_group)} | sidebar ${shown(R.id.sidebar_channels)}" +
            (if (sidebar.visibility == View.VISIBLE) " $items" else "") +
            (if (activity.isInPictureInPictureMode) " | picture-in-picture" else "") +
            (if (activity.isFinishing) " | finishing" else ""))
    }
}
