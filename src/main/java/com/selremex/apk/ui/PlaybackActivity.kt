/*
 * Plays a live channel stream full-screen with ExoPlayer, taking the starting channel and an
 * optional channel list from the intent extras. onCreate reads the extras, finds the views, hides
 * the system bars, builds the player, then wires the buttons and the sidebar list; later steps
 * need the lateinit views, so setupViews must run first. The prev/next buttons, D-pad keys and
 * sidebar taps all move currentIndex and call switchChannel, which reuses the one player. Each
 * player error reports the stream to the server and retries prepare with doubling delays, closing
 * the screen once maxRetries is used up. Any tap or key press shows the control overlay, and a
 * shared main-thread Handler hides it again after eight seconds.
 */
package com.selremex.apk.ui

import android.app.PictureInPictureParams
import android.content.res.Configuration
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.util.Rational
import android.view.KeyEvent
import android.view.View
import android.view.WindowManager
import android.view.animation.AnimationUtils
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast

import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat
import androidx.fragment.app.FragmentActivity
import androidx.media3.common.MediaItem
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.datasource.DefaultHttpDataSource
import androidx.media3.exoplayer.DefaultLoadControl
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory
import androidx.media3.ui.AspectRatioFrameLayout
import androidx.media3.ui.PlayerView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.selremex.apk.R
import com.selremex.apk.api.ApiResponse
import com.selremex.apk.api.BrokenStreamReport
import com.selremex.apk.api.RetrofitClient
import com.selremex.apk.model.Channel
import com.selremex.apk.ui.adapter.ChannelAdapter

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class PlaybackActivity : FragmentActivity() {
    private val TAG = "PlaybackActivity"
    private var player: ExoPlayer? = null
    private var currentChannel: Channel? = null
    private var channelList: ArrayList<Channel>? = null
    /**
     * Stays -1 when there is no list or the channel is not in it; playNext then starts at index 0
     * and playPrevious at the last entry.
     */
    private var currentIndex: Int = -1
    
    private lateinit var playerView: PlayerView
    private lateinit var sidebar: RecyclerView
    private lateinit var controlsRoot: View
    private lateinit var playPauseButton: ImageView
    private lateinit var playerChannelName: TextView
    
    /**
     * Counts retries since the stream last reached STATE_READY; updateLoadingProgress sets it back
     * to 0.
     */
    private var retryCount = 0
    private val maxRetries = 3
    private var isMuted = false
    
    /**
     * Runs on the main looper, so hideRunnable touches views on the UI thread; the same pair is
     * cancelled and re-posted by showControls and cleared in onDestroy.
     */
    private val hideHandler = Handler(Looper.getMainLooper())
    private val hideRunnable = Runnable { hideControls() }
    private val HIDE_DELAY_MS = 8000L

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        setContentView(R.layout.activity_playback)

        try {
            // The safe casts give null when an extra is missing or has another type, so the rest
            // of setup must cope with a null channel or list.
            currentChannel = intent.getSerializableExtra("channel") as? Channel
            channelList = intent.getSerializableExtra("channel_list") as? ArrayList<Channel>
            // indexOfFirst matches by id and returns -1 when nothing matches.
            currentIndex = channelList?.indexOfFirst { it.id == currentChannel?.id } ?: -1

            setupViews()
            hideSystemUI()
            setupPlayer()
            setupControls()
            setupSidebar()
            
            // Shows the overlay at start and schedules its first auto-hide.
            showControls(true)
        } catch (e: Exception) {
            // Any setup failure closes the activity instead of leaving it half-built.
            Log.e(TAG, "Fatal error: ${e.message}", e)
            finish()
        }
    }

    override fun onResume() {
        super.onResume()
        hideSystemUI()
    }

    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        if (hasFocus) {
            hideSystemUI()
        }
    }

    /**
     * Runs again from onResume and on regaining focus because the system can bring the bars back;
     * it reads playerView, so it must not run before setupViews.
     */
    private fun hideSystemUI() {
        WindowCompat.setDecorFitsSystemWindows(window, false)
        // Swiping shows the bars only for a moment before they hide again.
        WindowInsetsControllerCompat(window, playerView).let { controller ->
            controller.hide(WindowInsetsCompat.Type.systemBars())
            controller.systemBarsBehavior = WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
        }
    }

    private fun setupViews() {
        playerView = findViewById(R.id.player_view)
        sidebar = findViewById(R.id.sidebar_channels)
        controlsRoot = findViewById(R.id.controls_group)
        playPauseButton = findViewById(R.id.iv_play_pause)
        playerChannelName = findViewById(R.id.player_channel_name)
        
        playerView.setOnClickListener {
            showControls(true)
        }

        findViewById<ImageView>(R.id.btn_back).setOnClickListener {
            finish()
        }
        
        playerChannelName.text = currentChannel?.name
    }

    /**
     * Removing the pending runnable before posting again means each interaction restarts the full
     * 8-second countdown rather than queuing several hides.
     */
    private fun showControls(withAutoHide: Boolean) {
        if (controlsRoot.visibility != View.VISIBLE) {
            controlsRoot.visibility = View.VISIBLE
        }
        hideHandler.removeCallbacks(hideRunnable)
        if (withAutoHide) {
            hideHandler.postDelayed(hideRunnable, HIDE_DELAY_MS)
        }
    }

    /**
     * Also closes the sidebar, without animation, so it never stays open under hidden controls.
     */
    private fun hideControls() {
        controlsRoot.visibility = View.GONE
        if (sidebar.visibility == View.VISIBLE) {
            toggleSidebar(false)
        }
    }

    private fun setupPlayer() {
        try {
            playerView.resizeMode = AspectRatioFrameLayout.RESIZE_MODE_FILL
            
            // The connection must open within 8 s and each read must finish within 10 s; redirects
            // may switch between http and https.
            val httpDataSourceFactory = DefaultHttpDataSource.Factory()
                .setConnectTimeoutMs(8000)
                .setReadTimeoutMs(10000)
                .setAllowCrossProtocolRedirects(true)
                .setUserAgent("SelreMexTV/1.0")

            // Playback starts once 500 ms is buffered, or 1500 ms after a stall, and the player
            // keeps between 1.5 s and 4 s of media buffered ahead.
            val loadControl = DefaultLoadControl.Builder()
                .setBufferDurationsMs(
                    1500, // min
                    4000, // max
                    500,  // play buffer
                    1500  // rebuffer
                )
                .build()

            val mediaSourceFactory = DefaultMediaSourceFactory(this)
                .setDataSourceFactory(httpDataSourceFactory)

            player = ExoPlayer.Builder(this)
                .setMediaSourceFactory(mediaSourceFactory)
                .setLoadControl(loadControl)
                .build().apply {
                    addListener(object : Player.Listener {
                        override fun onPlayerError(error: PlaybackException) {
                            handlePlaybackError(error)
                        }

                        override fun onPlaybackStateChanged(playbackState: Int) {
                            updateLoadingProgress(playbackState)
                        }

                        override fun onIsPlayingChanged(isPlaying: Boolean) {
                            updatePlayPauseButton(isPlaying)
                        }
                    })
                }

            playerView.player = player
            // Applies the current mute state to the newly built player.
            player?.volume = if (isMuted) 0f else 1f

            // With no channel extra, nothing is loaded and the player stays idle.
            currentChannel?.let { channel ->
                val mediaItem = MediaItem.Builder()
                    .setUri(channel.streamUrl)
                    .setLiveConfiguration(
                        MediaItem.LiveConfiguration.Builder()
                            .setTargetOffsetMs(500)
                            .build()
                    ).build()

                player?.setMediaItem(mediaItem)
                player?.prepare()
                player?.playWhenReady = true
            }
        } catch (e: Exception) {
            // Errors here are only logged; the activity stays open, possibly without a player.
            Log.e(TAG, "Player setup error: ${e.message}")
        }
    }

    /**
     * The report goes out before the retry-or-quit choice, so every error is reported, including
     * the last one.
     */
    private fun handlePlaybackError(error: PlaybackException) {
        val errorMsg = error.message ?: "Unknown playback error"
        reportBrokenStream(errorMsg)

        if (retryCount < maxRetries) {
            retryCount++
            val exponentialBackoffDelay = (1000 * Math.pow(2.0, (retryCount - 1).toDouble())).toLong()
            
            Toast.makeText(this, "Stream error. Retrying (${retryCount}/${maxRetries})...", Toast.LENGTH_SHORT).show()
            
            // prepare() re-runs the same media item already set on the player.
            playerView.postDelayed({
                player?.prepare()
            }, exponentialBackoffDelay)
        } else {
            Toast.makeText(this, "Stream unavailable. Returning to channels...", Toast.LENGTH_SHORT).show()
            finish()
        }
    }

    /**
     * Runs on every state change: the spinner is shown only while buffering.
     */
    private fun updateLoadingProgress(playbackState: Int) {
        findViewById<ProgressBar>(R.id.playback_loading).visibility = 
            if (playbackState == Player.STATE_BUFFERING) View.VISIBLE else View.GONE
            
        if (playbackState == Player.STATE_READY) {
            retryCount = 0
        }
    }

    /**
     * Sends the report asynchronously; the outcome is only logged and never changes playback.
     */
    private fun reportBrokenStream(error: String) {
        currentChannel?.let { channel ->
            RetrofitClient.instance.reportBrokenStream(BrokenStreamReport(channel.id, error))
                .enqueue(object : Callback<ApiResponse<String>> {
                    override fun onResponse(call: Call<ApiResponse<String>>, response: Response<ApiResponse<String>>) {
                        Log.d(TAG, "Broken stream reported successfully")
                    }
                    override fun onFailure(call: Call<ApiResponse<String>>, t: Throwable) {
                        Log.e(TAG, "Failed to report broken stream: ${t.message}")
                    }
                })
        }
    }

    private fun setupControls() {
        playPauseButton.setOnClickListener { togglePlayPause() }
        findViewById<ImageView>(R.id.btn_prev).setOnClickListener { playPrevious() }
        findViewById<ImageView>(R.id.btn_next).setOnClickListener { playNext() }
        findViewById<ImageView>(R.id.btn_sidebar).setOnClickListener { toggleSidebar(true) }
        findViewById<ImageView>(R.id.btn_pip).setOnClickListener { enterPipMode() }
        findViewById<ImageView>(R.id.btn_mute).setOnClickListener { toggleMute() }
    }

    /**
     * isPlaying is false while buffering, so a press during buffering calls play().
     */
    private fun togglePlayPause() {
        player?.let {
            if (it.isPlaying) it.pause() else it.play()
        }
    }

    private fun updatePlayPauseButton(isPlaying: Boolean) {
        playPauseButton.setImageResource(
            if (isPlaying) android.R.drawable.ic_media_pause 
            else android.R.drawable.ic_media_play
        )
    }

    /**
     * Opens or closes the sidebar depending on its current visibility; shouldAnimate only picks
     * whether the slide animation runs.
     */
    private fun toggleSidebar(shouldAnimate: Boolean) {
        if (sidebar.visibility == View.VISIBLE) {
            if (shouldAnimate) {
                val animation = AnimationUtils.loadAnimation(this, R.anim.slide_out_left)
                sidebar.startAnimation(animation)
            }
            sidebar.visibility = View.GONE
        } else {
            if (shouldAnimate) {
                val animation = AnimationUtils.loadAnimation(this, R.anim.slide_in_left)
                sidebar.startAnimation(animation)
            }
            sidebar.visibility = View.VISIBLE
            // Gives focus to the list so D-pad keys move through channels.
            sidebar.requestFocus()
        }
    }

    private fun toggleMute() {
        isMuted = !isMuted
        player?.volume = if (isMuted) 0f else 1f
        findViewById<ImageView>(R.id.btn_mute).setImageResource(
            if (isMuted) android.R.drawable.ic_lock_silent_mode 
            else android.R.drawable.ic_lock_silent_mode_off
        )
    }

    /**
     * Below API 26 nothing happens. On API 31 and later, auto-enter is also turned on so the
     * system can enter picture-in-picture without this call.
     */
    private fun enterPipMode() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val params = PictureInPictureParams.Builder()
                .setAspectRatio(Rational(16, 9))
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                params.setAutoEnterEnabled(true)
            }
            enterPictureInPictureMode(params.build())
        }
    }

    private fun playNext() {
        if (!channelList.isNullOrEmpty()) {
            // Wraps around: with 5 channels, index 4 goes to 0.
            currentIndex = (currentIndex + 1) % channelList!!.size
            switchChannel(channelList!![currentIndex])
        }
    }

    private fun playPrevious() {
        if (!channelList.isNullOrEmpty()) {
            // Wraps the other way: index 0, or -1, goes to size - 1.
            currentIndex = if (currentIndex > 0) currentIndex - 1 else channelList!!.size - 1
            switchChannel(channelList!![currentIndex])
        }
    }

    /**
     * The label updates even when there is no player; otherwise the media item is replaced and
     * playback starts at once. retryCount is left as it is.
     */
    private fun switchChannel(channel: Channel) {
        currentChannel = channel
        playerChannelName.text = channel.name
        player?.let { p ->
            val mediaItem = MediaItem.Builder()
                .setUri(channel.streamUrl)
                .setLiveConfiguration(
                    MediaItem.LiveConfiguration.Builder()
                        .setTargetOffsetMs(500)
                        .build()
                ).build()
            p.setMediaItem(mediaItem)
            p.prepare()
            p.play()
        }
    }

    private fun setupSidebar() {
        sidebar.layoutManager = LinearLayoutManager(this)
        channelList?.let {
            // indexOf finds the tapped channel by equality, and the click also closes the sidebar.
            // Without a channel list, the sidebar has no adapter.
            val adapter = ChannelAdapter(it) { channel ->
                currentIndex = it.indexOf(channel)
                switchChannel(channel)
                toggleSidebar(true)
            }
            sidebar.adapter = adapter
        }
    }

    /**
     * Leaving the app with the Home button enters picture-in-picture.
     */
    override fun onUserLeaveHint() {
        super.onUserLeaveHint()
        enterPipMode()
    }

    override fun onPictureInPictureModeChanged(isInPictureInPictureMode: Boolean, newConfig: Configuration) {
        super.onPictureInPictureModeChanged(isInPictureInPictureMode, newConfig)
        // The small window shows only video; leaving picture-in-picture brings the controls back
        // with the usual auto-hide.
        if (isInPictureInPictureMode) {
            controlsRoot.visibility = View.GONE
            sidebar.visibility = View.GONE
        } else {
            showControls(true)
        }
    }

    override fun dispatchKeyEvent(event: KeyEvent): Boolean {
        // dispatchKeyEvent runs before onKeyDown, so every key press, even one a focused view
        // handles, restarts the auto-hide timer.
        if (event.action == KeyEvent.ACTION_DOWN) showControls(true)
        return super.dispatchKeyEvent(event)
    }

    override fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean {
        when (keyCode) {
            KeyEvent.KEYCODE_DPAD_CENTER, KeyEvent.KEYCODE_ENTER -> {
                // While the sidebar has focus, Center/Enter goes to the focused list item instead
                // of play/pause.
                if (sidebar.hasFocus()) return super.onKeyDown(keyCode, event)
                togglePlayPause()
                return true
            }
            // When the sidebar is open, Up/Down fall through to super so the list handles them.
            KeyEvent.KEYCODE_DPAD_UP, KeyEvent.KEYCODE_DPAD_DOWN -> {
                if (sidebar.visibility == View.GONE) {
                    toggleSidebar(true)
                    return true
                }
            }
            KeyEvent.KEYCODE_DPAD_LEFT -> {
                if (sidebar.visibility == View.GONE) {
                    playPrevious()
                    return true
                } else {
                    toggleSidebar(true)
                    findViewById<View>(R.id.btn_sidebar).requestFocus()
                    return true
                }
            }
            // Right with the sidebar open also falls through to default handling.
            KeyEvent.KEYCODE_DPAD_RIGHT -> {
                if (sidebar.visibility == View.GONE) {
                    playNext()
                    return true
                }
            }
            // Back closes an open sidebar first; only a second press leaves the screen.
            KeyEvent.KEYCODE_BACK -> {
                if (sidebar.visibility == View.VISIBLE) {
                    toggleSidebar(true)
                    return true
                }
                finish()
                return true
            }
        }
        return super.onKeyDown(keyCode, event)
    }

    override fun onStop() {
        super.onStop()
        // Playback keeps going while in picture-in-picture and pauses only when the activity is
        // fully hidden.
        if (player != null && !isInPictureInPictureMode) {
            player?.pause()
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        hideHandler.removeCallbacks(hideRunnable)
        // Releasing frees the decoder and network resources, and setting the field to null makes
        // any later player?. call a no-op, such as a pending retry posted to playerView.
        player?.release()
        player = null
    }
}
