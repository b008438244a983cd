/*
 * Covers the header of the playing channel, the refetch of ended programmes, the guide strip on
 * phone and television, connectivity loss and return, and the player across pause and resume.
 * Network state is faked through Robolectric's connectivity shadow plus a CONNECTIVITY_ACTION
 * broadcast, and toast texts are read back from ShadowToast.
 */
package com.midalix.tv

import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.net.NetworkInfo
import android.view.KeyEvent
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import androidx.media3.common.Player
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowNetworkInfo
import org.robolectric.shadows.ShadowToast

/**
 * The current-programme header, the progress refresh, the programme guide (also opened on TV),
 * losing and getting back the network, and pause and resume.
 */
class ProgrammeTest : AppTest() {
    private fun text(id: Int) = view<TextView>(id).text.toString()
    /**
     * Requires the link to be both loaded and ready, because a loaded link may still be buffering.
     */
    private fun waitForChannel(link: String) =
        waitFor("$link READY") { playing() == link && player?.playbackState == Player.STATE_READY }

    @Test @Config(qualifiers = "w360dp-h800dp-port")
    fun headerShowsThePlayingChannelAndFollowsAChange() {
        launch()
        waitForPlaying()
        waitFor("header") { text(R.id.channel_name) == "Перший Розважальний" }
        val first = adapter.entries[0]
        assertEquals("1", text(R.id.channel_number))
        assertEquals(first.currentProgramTitle, text(R.id.current_program_title))
        // Times are "yyyy-MM-dd HH:mm:ss" strings, so characters 11 to 16 are HH:mm. For example,
        // "2020-01-01 10:00:00" gives "10:00".
        assertEquals(first.startTime!!.substring(11, 16), text(R.id.start_time))
        assertEquals(first.endTime!!.substring(11, 16), text(R.id.end_time))
        assertEquals(progressNow(first).toFloat(), view<ProgressBar>(R.id.current_program_progress).progress.toFloat(), 1f)
        waitFor("header logo") { view<ImageView>(R.id.channel_logo).drawable != null }

        row(2).itemView.performClick()
        waitFor("header of channel 3") { text(R.id.channel_name) == "Новини 24" }
        assertEquals("3", text(R.id.channel_number))
        assertEquals(adapter.entries[2].currentProgramTitle, text(R.id.current_program_title))
    }

    @Test @Config(qualifiers = "w360dp-h800dp-port")
    fun endedProgrammesAreFetchedAgainAndRedrawn() {
        launch()
        waitForPlaying()
        val second = adapter.entries[1]
        val title = second.currentProgramTitle
        // The second entry is edited in place to a programme that ended long ago and its row is
        // redrawn. The row therefore shows stale data that the app has to notice.
        second.apply {
            currentProgramTitle = "Минула програма"
            startTime = "2020-01-01 10:00:00"
            endTime = "2020-01-01 11:00:00"
        }
        adapter.notifyItemChanged(1)
        idle(10)
        assertEquals("Минула програма", row(1).tvEpgName.text.toString())
        // After a minute of fake time the row must show the original title again, fetched anew,
        // with a progress that matches the current time.
        idle(60_000)
        waitFor("row 2 fetched again") { row(1).tvEpgName.text.toString() == title }
        assertEquals(progressNow(adapter.entries[1]).toFloat(), row(1).progressBar.progress.toFloat(), 1f)

        // The view model's fetch by id with a callback hands the refreshed entry to it.
        var handed: M3UEntry? = null
        fragment.entriesViewModel.fetchEntryDataById(second.id) { handed = it }
        waitFor("entry handed to the callback") { handed?.currentProgramTitle == title }
    }

    private fun guideTitles(): List<String> {
        val guide = view<LinearLayout>(R.id.hsv_program)
        // mapNotNull leaves out children with no epg_entry_title view, such as a plain text
        // message.
        return (0 until guide.childCount).mapNotNull { guide.getChildAt(it).findViewById<TextView>(R.id.epg_entry_title)?.text?.toString() }
    }

    @Test @Config(qualifiers = "w360dp-h800dp-port")
    fun guideListsProgrammesStillToComeWithTheOneOnAir() {
        launch()
        waitForPlaying()
        row(0).btnShowSchedule.performClick()
        waitFor("guide") { guideTitles().isNotEmpty() }
        assertEquals(View.VISIBLE, view<View>(R.id.epg_container).visibility)
        val guide = view<LinearLayout>(R.id.hsv_program)
        val onAir = (0 until guide.childCount).map { guide.getChildAt(it) }
            .filter { it.findViewById<View>(R.id.epg_active_indicator)?.visibility == View.VISIBLE }
        assertEquals(adapter.entries[0].currentProgramTitle, onAir.single().findViewById<TextView>(R.id.epg_entry_title).text.toString())
        assertEquals(adapter.entries[0].currentProgramTitle, guideTitles().first())
        (onAir.single() as android.view.ViewGroup).getChildAt(0).performClick()
        // Clicking the on-air item shows a toast that starts with the entry's id and link on two
        // lines.
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("ID: 1\nURL: ${adapter.entries[0].link}"))

        // The "Програма" tab shows the guide of the playing channel; the channel without one says so.
        row(3).itemView.performClick()
        waitForChannel(adapter.entries[3].link)
        // button3 is the guide tab. Index 3 has no guide, so the strip must get a plain TextView
        // child carrying the no-programmes message.
        view<View>(R.id.button3).performClick()
        waitFor("no programmes") {
            (0 until guide.childCount).any { (guide.getChildAt(it) as? TextView)?.text == "Програми відсутні" }
        }
    }

    @Test @Config(qualifiers = "television")
    fun televisionGuideOpensWithRightAndUpDownChangeChannelUpToTheLast() {
        launch()
        waitForPlaying()
        waitFor("overlay hidden") { view<View>(R.id.current_program_container).visibility == View.GONE }
        // On television the first LEFT opens the channel list with focus, and RIGHT from there
        // opens the active channel's guide.
        activity.onKeyDown(KeyEvent.KEYCODE_DPAD_LEFT, KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_LEFT))
        waitFor("list focused") { list.visibility == View.VISIBLE && list.hasFocus() }
        activity.onKeyDown(KeyEvent.KEYCODE_DPAD_RIGHT, KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT))
        waitFor("guide") { guideTitles().isNotEmpty() }
        assertEquals(adapter.entries[0].currentProgramTitle, guideTitles().first())

        row(4).itemView.performClick()
        waitFor("channel 5 chosen") { adapter.currentActiveUrl == adapter.entries[4].link }
        // From index 4, UP moves to index 5, the last channel. After DOWN, 3 s of fake time pass
        // and index 5 must still be playing.
        activity.onKeyDown(KeyEvent.KEYCODE_DPAD_UP, KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_UP))
        waitForChannel(adapter.entries[5].link)
        idle(100)
        activity.onKeyDown(KeyEvent.KEYCODE_DPAD_DOWN, KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_DOWN))
        idle(3000)
        assertEquals(adapter.entries[5].link, playing())
    }

    @Test @Config(qualifiers = "port")
    fun losingTheNetworkPausesAndGettingItBackPlaysTheLastChannel() {
        launch()
        waitForPlaying()
        val connectivity = shadowOf(activity.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager)
        // A null active network plus the broadcast reports the loss. The app must show the error
        // toast and stop wanting to play.
        connectivity.setActiveNetworkInfo(null)
        activity.sendBroadcast(Intent(ConnectivityManager.CONNECTIVITY_ACTION))
        idle(10)
        assertEquals("Інтернет еррор: Перевірте ваше інтернет-з'єднання.", ShadowToast.getTextOfLatestToast())
        assertTrue(!player!!.playWhenReady)

        // A connected Wi-Fi network info and a second broadcast must bring back a toast and
        // playback on channel 0.
        connectivity.setActiveNetworkInfo(
            ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, true))
        activity.sendBroadcast(Intent(ConnectivityManager.CONNECTIVITY_ACTION))
        idle(10)
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("З'єднання відновлено"))
        waitFor("playing again") { player!!.playWhenReady && player!!.playbackState == Player.STATE_READY }
        assertEquals(adapter.entries[0].link, playing())
    }

    @Test @Config(qualifiers = "land")
    fun pauseAndResumeRebuildThePlayerAndReloadTheList() {
        launch()
        waitForPlaying()
        val before = player
        val channels = fragment.entriesViewModel.entries.value
        // Pause must leave the old player idle. Resume must build a new player and replace the
        // list value with a new object, which is checked by identity.
        controller.pause()
        assertEquals(Player.STATE_IDLE, before!!.playbackState)
        controller.resume()
        waitForPlaying()
        assertNotSame(before, player)
        assertEquals(adapter.entries[0].link, playing())
        waitFor("list reloaded") { fragment.entriesViewModel.entries.value !== channels }
    }
}
