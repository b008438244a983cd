/*
 * Each test sets one resource qualifier through Robolectric's Config, and the shared start helper
 * launches the activity, compares the fragment's exact class, checks the player view and loading
 * text at once, then waits for playback and expects the loading view to be gone.
 */
package com.midalix.tv

import android.view.View
import android.widget.TextView
import androidx.media3.ui.PlayerView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.annotation.Config

/** The activity puts in the fragment that fits the device, behind the loading screen. */
class StartTest : AppTest() {
    @Test @Config(qualifiers = "port")
    fun phoneInPortraitGetsPortraitScreen() = start(PortraitFragment::class.java)

    @Test @Config(qualifiers = "land")
    fun phoneInLandscapeGetsLandscapeScreen() = start(LandscapeFragment::class.java)

    @Test @Config(qualifiers = "television")
    fun televisionGetsLargeScreen() = start(LargeScreenFragment::class.java)

    private fun start(expected: Class<out BaseFragment>) {
        launch()
        // The classes must match exactly, so a subclass of the expected fragment fails this check.
        assertEquals(expected, fragment.javaClass)
        assertTrue(view<View>(R.id.player_view) is PlayerView)
        assertEquals("Завантаження...", view<TextView>(R.id.loadingText).text.toString())
        waitForPlaying()
        assertEquals(View.GONE, view<View>(R.id.loadingView).visibility)
    }
}
