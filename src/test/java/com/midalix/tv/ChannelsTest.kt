/*
 * Launches the app in several screen configurations and waits for the channel list and playback.
 * It then checks the content of each row, what a row click plays and remembers across a relaunch,
 * and how the category buttons filter the list. Because loading runs on real threads, every check
 * polls through waitFor.
 */
package com.midalix.tv

import android.graphics.drawable.BitmapDrawable
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/** The channel list, playing a channel and the category buttons. */
class ChannelsTest : AppTest() {
    /**
     * The portrait phone qualifier selects the portrait fragment. Native graphics mode gives
     * decoded logos real pixel data that getPixel can compare.
     */
    @Test @Config(qualifiers = "w360dp-h800dp-port") @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun rowsShowNumberNameLogoProgrammeAndProgress() {
        launch()
        waitForPlaying()
        assertEquals(6, adapter.itemCount)
        val first = row(0)
        assertEquals("1.", first.tvChannelNumber.text.toString())
        assertEquals("Перший Розважальний", first.tvChannelName.text.toString())
        assertEquals(adapter.entries[0].currentProgramTitle, first.tvEpgName.text.toString())
        // A difference of 1 point is allowed because the test reads the clock a moment after the
        // row did.
        assertEquals(progressNow(adapter.entries[0]).toFloat(), first.progressBar.progress.toFloat(), 1f)
        // The channel without a guide shows its category instead of a programme.
        assertEquals("Спорт", row(3).tvEpgName.text.toString())
        // This also keeps waiting while neither logo is a bitmap, because both colours are null
        // then and null equals null.
        waitFor("logo") { logoColour(first.ivTvgLogo) != logoColour(row(5).ivTvgLogo) }
    }

    private fun logoColour(view: ImageView): Int? =
        (view.drawable as? BitmapDrawable)?.bitmap?.let { it.getPixel(it.width / 2, it.height / 2) }

    @Test @Config(qualifiers = "television")
    fun clickPlaysHighlightsAndRemembersTheChannel() {
        launch()
        waitForPlaying()
        assertEquals(adapter.entries[0].link, playing())
        val second = adapter.entries[1].link
        row(1).itemView.performClick()
        waitFor("second channel READY") {
            playing() == second &&
                player!!.playbackState == androidx.media3.common.Player.STATE_READY
        }
        idle(100)
        assertEquals(second, adapter.currentActiveUrl)
        // Different constant states show that the clicked row and the previously active row now
        // use different backgrounds.
        assertNotEquals(row(0).itemView.background.constantState, row(1).itemView.background.constantState)

        // A full teardown and a fresh launch check that the chosen link outlives the activity, so
        // playback resumes on the second channel instead of the first.
        controller.pause().stop().destroy()
        launch()
        waitForPlaying()
        assertEquals(second, playing())
    }

    @Test @Config(qualifiers = "land")
    fun categoryButtonsFilterTheList() {
        launch()
        waitForPlaying()
        val buttons = view<LinearLayout>(R.id.hsv_navigation)
        val labels = (0 until buttons.childCount).map { label(buttons.getChildAt(it)) }
        assertEquals(listOf("Всі канали", "Фільми та серіали", "Спорт", "Розважальні", "Регіональні", "Новини", "Музика"), labels)
        assertTrue((buttons.getChildAt(1) as LinearLayout).getChildAt(0).let { it is ImageView && it.drawable != null })

        buttons.getChildAt(labels.indexOf("Новини")).performClick()
        waitFor("filtered list") { adapter.itemCount == 1 }
        assertEquals("Новини 24", adapter.entries.single().title)
        buttons.getChildAt(0).performClick()
        waitFor("all channels") { adapter.itemCount == 6 }

        // A view made anew, as when the screen comes back from the back stack, shows the list and the buttons again.
        val screen = fragment
        // Detach and attach destroy and recreate the fragment's view while keeping the fragment
        // itself. The list and the 7 buttons must therefore be rebuilt from the state the fragment
        // kept.
        activity.supportFragmentManager.beginTransaction().detach(screen).commitNow()
        activity.supportFragmentManager.beginTransaction().attach(screen).commitNow()
        waitForPlaying()
        assertEquals(6, adapter.itemCount)
        waitFor("category buttons") { view<LinearLayout>(R.id.hsv_navigation).childCount == 7 }
    }

    private fun label(button: View) = ((button as LinearLayout).getChildAt(1) as TextView).text.toString()
}
