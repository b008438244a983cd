package com.midalix.tv

import android.os.Looper
import android.view.View
import androidx.media3.common.Player
import androidx.media3.ui.PlayerView
import androidx.recyclerview.widget.RecyclerView
import java.text.SimpleDateFormat
import java.time.Duration
import java.util.Locale
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

/** Starts MainActivity against the API stand-in in stubs/ and waits on both clocks. */
@RunWith(RobolectricTestRunner::class)
abstract class AppTest {
    lateinit var controller: ActivityController<MainActivity>
    val activity: MainActivity get() = controller.get()
    val fragment: BaseFragment
        get() = activity.supportFragmentManager.findFragmentById(R.id.fragment_container) as BaseFragment

    @Before
    fun startStub() {
        // This runs before every test, ahead of launch, so the first channel-list request has a
        // server to answer it.
        stubs.ApiStub.start()
    }

    fun launch(): MainActivity {
        // setup() takes the activity through create, start and resume, so onCreate has committed
        // the fragment before this returns.
        controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        return activity
    }

    /** Runs the main looper in 10 ms steps of the fake clock while real threads work. */
    fun waitFor(what: String, timeoutMs: Long = 15000, condition: () -> Boolean) {
        val end = System.currentTimeMillis() + timeoutMs
        while (!condition()) {
            if (System.currentTimeMillis() > end) throw AssertionError("timed out waiting for $what")
            // Both clocks move. idle advances the looper's fake time by 10 ms so posted delays
            // fire, and sleep gives background threads real time. The timeout counts real
            // milliseconds, not fake ones.
            idle(10)
            Thread.sleep(5)
        }
    }

    fun idle(ms: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    fun <T : View> view(id: Int): T = activity.findViewById(id)

    val list: RecyclerView get() = view(R.id.buttons_container)
    val player: Player? get() = view<PlayerView>(R.id.player_view).player
    val adapter: MyAdapter get() = list.adapter as MyAdapter

    fun row(position: Int) = list.findViewHolderForAdapterPosition(position) as MyAdapter.ViewHolder

    /** The link the player has loaded. */
    fun playing() = player?.currentMediaItem?.localConfiguration?.uri.toString()

    /** The share of the programme's time that has passed now, in percent, as a progress bar shows it. */
    fun progressNow(entry: M3UEntry): Int {
        val format = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault())
        val start = format.parse(entry.startTime!!)!!.time
        val end = format.parse(entry.endTime!!)!!.time
        // Multiplying before dividing keeps precision in integer maths. For example, a programme
        // from 10:00 to 11:00 checked at 10:15 gives 900000 * 100 / 3600000 = 25.
        return ((System.currentTimeMillis() - start) * 100 / (end - start)).toInt()
    }

    /** Waits for the channel list and for the player to be ready on the active channel. */
    fun waitForPlaying(): MainActivity {
        waitFor("channel rows") { list.adapter != null && list.adapter!!.itemCount > 0 }
        waitFor("player READY") { player?.playbackState == Player.STATE_READY }
        return activity
    }
}
