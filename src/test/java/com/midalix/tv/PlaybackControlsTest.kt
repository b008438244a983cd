/*
 * Exercises channel stepping by keys, arrow buttons and typed digits, including wraparound at both
 * ends. It also checks that the audio-language and picture-size lists mark, save and apply a
 * choice. Finally it covers how loads, errors and retries behave when channels change quickly or a
 * link keeps failing. The expect helper is the shared check that one press both loads and
 * highlights a channel.
 */
package com.midalix.tv

import android.content.Context
import android.graphics.Color
import android.os.SystemClock
import android.view.KeyEvent
import android.view.View
import android.widget.ListView
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.media3.common.MediaItem
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.ui.AspectRatioFrameLayout
import androidx.media3.ui.PlayerView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

/** Switching channel, audio language, picture size and playback recovery. */
class PlaybackControlsTest : AppTest() {
    private fun link(index: Int) = adapter.entries[index].link
    /**
     * Keys go through the activity's onKeyDown, so they follow the same path as a remote, reaching
     * the fragment first.
     */
    private fun key(code: Int) = activity.onKeyDown(code, KeyEvent(KeyEvent.ACTION_DOWN, code))

    /** Runs press and checks that channel index plays and is highlighted, then waits for READY. */
    private fun expect(index: Int, press: () -> Unit) {
        press()
        // One 10 ms step must be enough for the link to be loaded and highlighted. Only readiness
        // of the player is waited for afterwards.
        idle(10)
        assertEquals(link(index), playing())
        assertEquals(link(index), adapter.currentActiveUrl)
        waitFor("${link(index)} READY") { player?.playbackState == Player.STATE_READY }
        idle(100)
    }

    @Test @Config(qualifiers = "television")
    fun previousNextAndDigitsSwitchChannelRoundTheList() {
        // The last session ended on channel 3.
        prefs("PlayerPreferences").edit().putString("lastPlayedVideoUrl", "http://api.streaming.example/media/ch3.m3u8").commit()
        launch()
        waitForPlaying()
        waitFor("overlay hidden") { view<View>(R.id.current_program_container).visibility == View.GONE }
        // The run starts on the saved third channel, index 2. UP and CHANNEL_UP step forward,
        // while DOWN, CHANNEL_DOWN and the left button step back. From index 0, DOWN wraps to
        // index 5, the last of 6, and from index 5, CHANNEL_UP wraps back to 0.
        expect(3) { key(KeyEvent.KEYCODE_DPAD_UP) }
        expect(2) { key(KeyEvent.KEYCODE_CHANNEL_DOWN) }
        expect(1) { view<View>(R.id.button_left).performClick() }
        expect(0) { view<View>(R.id.button_left).performClick() }
        expect(5) { key(KeyEvent.KEYCODE_DPAD_DOWN) }
        expect(0) { key(KeyEvent.KEYCODE_CHANNEL_UP) }
        expect(1) { view<View>(R.id.button_right).performClick() }

        // A single digit waits about 2 s before switching. At 1900 ms index 1 still plays, and by
        // 2000 ms index 2, channel 3, does.
        key(KeyEvent.KEYCODE_3)
        idle(1900)
        assertEquals(link(1), playing())
        expect(2) { idle(100) }
        // After 2100 ms index 2 is still playing and highlighted, so the number 12, which is past
        // the 6 channels, switches nothing.
        key(KeyEvent.KEYCODE_1)
        key(KeyEvent.KEYCODE_2)
        idle(2100)
        assertEquals(link(2), playing())
        assertEquals(link(2), adapter.currentActiveUrl)
    }

    private fun prefs(name: String) = RuntimeEnvironment.getApplication().getSharedPreferences(name, Context.MODE_PRIVATE)

    /** The text colour of each row the list shows. */
    private fun colours(id: Int): List<Int> {
        val rows = view<ListView>(id)
        return (0 until rows.childCount).map { (rows.getChildAt(it) as TextView).currentTextColor }
    }

    /**
     * Expected colours for the 3 rows these lists show: the active colour at row and white
     * elsewhere. For example, marked(1) is white, active, white.
     */
    private fun marked(row: Int) = List(3) { if (it == row) ContextCompat.getColor(activity, R.color.activeButtonColor) else Color.WHITE }

    private fun clickRow(id: Int, row: Int) {
        val rows = view<ListView>(id)
        rows.performItemClick(rows.getChildAt(row), row, rows.adapter.getItemId(row))
        idle(10)
    }

    @Test @Config(qualifiers = "television")
    fun audioLanguageListMarksSavesAndAppliesTheChoice() {
        // With ru saved, row 2 is marked, so by the later checks the rows run uk, en, ru.
        prefs("AppPreferences").edit().putString("preferred_language", "ru").commit()
        launch()
        waitForPlaying()
        view<View>(R.id.button_settings).performClick()
        view<View>(R.id.language_block).performClick()
        idle(10)
        assertEquals(View.VISIBLE, view<View>(R.id.language_selection_block).visibility)
        assertEquals(marked(2), colours(R.id.language_list_view))

        // READY chose Ukrainian, the stream's first audio; clear it, so the click must set it.
        val selector = (player as ExoPlayer).trackSelector!!
        selector.parameters = selector.parameters.buildUpon().setPreferredAudioLanguage(null).build()
        clickRow(R.id.language_list_view, 0)
        assertEquals("uk", prefs("AppPreferences").getString("preferred_language", null))
        assertEquals("uk", prefs("PlayerPreferences").getString("preferred_language", null))
        assertEquals(marked(0), colours(R.id.language_list_view))
        assertEquals(listOf("uk"), selector.parameters.preferredAudioLanguages)

        // The stream has Ukrainian and English audio: the saved English one is chosen when a channel loads.
        clickRow(R.id.language_list_view, 1)
        assertEquals(listOf("en"), selector.parameters.preferredAudioLanguages)
        // Digit 4 switches to index 3 once the digit delay passes. The English preference must
        // survive that new load.
        key(KeyEvent.KEYCODE_4)
        idle(2100)
        waitFor("channel 4 READY") { playing() == link(3) && player?.playbackState == Player.STATE_READY }
        assertEquals(listOf("en"), selector.parameters.preferredAudioLanguages)
    }

    @Test @Config(qualifiers = "television")
    fun pictureSizeListSetsSavesMarksAndRestoresTheResizeMode() {
        launch()
        waitForPlaying()
        val playerView = view<PlayerView>(R.id.player_view)
        view<View>(R.id.button_settings).performClick()
        view<View>(R.id.size_player_block).performClick()
        idle(10)
        assertEquals(marked(0), colours(R.id.aspect_ratio_list_view))
        assertEquals(AspectRatioFrameLayout.RESIZE_MODE_FILL, playerView.resizeMode)

        clickRow(R.id.aspect_ratio_list_view, 1)
        assertEquals(AspectRatioFrameLayout.RESIZE_MODE_FIXED_HEIGHT, playerView.resizeMode)
        assertEquals("FixedHeight", prefs("AppPreferences").getString("preferred_aspect_ratio", null))
        assertEquals(marked(1), colours(R.id.aspect_ratio_list_view))

        // Pausing and resuming must reapply the saved FixedHeight mode to the player view and keep
        // row 1 marked.
        controller.pause()
        controller.resume()
        idle(10)
        assertEquals(AspectRatioFrameLayout.RESIZE_MODE_FIXED_HEIGHT, playerView.resizeMode)
        assertEquals(marked(1), colours(R.id.aspect_ratio_list_view))
    }

    @Test @Config(qualifiers = "television")
    fun nextReachesTheChannelsAfterALinkThatTheListHoldsTwice() {
        launch()
        waitForPlaying()
        val channels = adapter.entries.toList()
        // Channel 0's link now sits at positions 0 and 2. Three right clicks from position 0 must
        // pass positions 1, 2 and 3 and end on channels[2]. Finding the position from the playing
        // link alone would return to position 0 at the repeated link.
        fragment.playerManager.updateEntries(listOf(channels[0], channels[1], channels[0], channels[2]))
        repeat(3) { view<View>(R.id.button_right).performClick() }
        assertEquals(channels[2].link, playing())
    }

    @Test @Config(qualifiers = "w360dp-h1200dp-port")
    fun aChannelPickedWhileAnotherLoadsOrWaitsForARetryStays() {
        launch()
        waitForPlaying()
        val loaded = mutableListOf<String>()
        var errors = 0
        player!!.addListener(object : Player.Listener {
            override fun onMediaItemTransition(item: MediaItem?, reason: Int) { loaded += item?.localConfiguration?.uri.toString() }
            override fun onPlayerError(error: PlaybackException) { errors++ }
        })
        // Index 1 and then index 4 are clicked before index 1 is ready. Index 4 fails once, then
        // index 0 is picked while a retry is pending. After 2.5 s, which is past the 2 s retry
        // delay, the loads must be exactly 1, 4, 0, so no pending load or retry replaces the later
        // pick.
        row(1).itemView.performClick()
        row(4).itemView.performClick()
        waitFor("channel 5 failed") { errors == 1 }
        row(0).itemView.performClick()
        idle(2500)
        assertEquals(listOf(link(1), link(4), link(0)), loaded)
        assertEquals(link(0), playing())
    }

    @Test @Config(qualifiers = "port")
    fun idlePlayerIsRestartedAndAFailingLinkRetriedThenRebuilt() {
        launch()
        waitForPlaying()
        val idlePlayer = player!!
        // The stopped player sits idle. Within a minute of fake time the app must have replaced it
        // with a new player that is ready on channel 0.
        idlePlayer.stop()
        idle(60_000)
        waitFor("restarted") { player !== idlePlayer && player?.playbackState == Player.STATE_READY }
        assertEquals(link(0), playing())

        val failing = player!!
        val errors = mutableListOf<Long>()
        val loads = mutableListOf<Long>()
        failing.addListener(object : Player.Listener {
            override fun onPlayerError(error: PlaybackException) { errors += SystemClock.uptimeMillis() }
            override fun onPlaybackStateChanged(state: Int) { if (state == Player.STATE_BUFFERING) loads += SystemClock.uptimeMillis() }
        })
        // Row 4 may be off screen on a portrait phone, so it is scrolled in and laid out before
        // its holder is looked up.
        list.scrollToPosition(4)
        idle(10)
        (list.findViewHolderForAdapterPosition(4) as MyAdapter.ViewHolder).itemView.performClick()
        waitFor("player rebuilt") { player !== failing }
        // The first load and 3 retries, each 2 s after the error before it; the 4th error rebuilds.
        assertEquals(4, errors.size)
        assertEquals(4, loads.size)
        // zip pairs error i with load i+1, since the first load has no error before it. For
        // example, an error at uptime 5000 needs the retry to start buffering between 7000 and
        // 7100.
        errors.zip(loads.drop(1)) { error, load -> assertTrue("retried ${load - error} ms after", load - error in 2000..2100) }
        assertEquals(link(4), playing())
    }
}
