package com.midalix.tv

import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.KeyEvent
import android.view.View
import android.widget.TextView
import java.io.File
import org.junit.Test
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/**
 * The README's start command: runs MainActivity against the API stand-in as a phone in portrait,
 * a phone in landscape and a television (with the channel list opened by MENU), prints what each
 * screen shows and saves a screenshot of each under target/.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartApp : AppTest() {
    /**
     * At xhdpi one dp is two pixels, so this screen and its screenshot are 720 by 1280 pixels, and
     * the landscape ones 1280 by 720.
     */
    @Test @Config(qualifiers = "w360dp-h640dp-port-xhdpi")
    fun phonePortrait() = show("portrait")

    @Test @Config(qualifiers = "w640dp-h360dp-land-xhdpi")
    fun phoneLandscape() = show("landscape")

    /**
     * At mdpi one dp is one pixel, so the television screenshot is 960 by 540.
     */
    @Test @Config(qualifiers = "w960dp-h540dp-land-television-mdpi")
    fun television() = show("television")

    private fun show(name: String) {
        launch()
        waitForPlaying()
        waitFor("header") { view<TextView>(R.id.channel_name).text.isNotEmpty() }
        if (fragment is RemoteControlKeyListener) { // the television shows the list on MENU
            activity.onKeyDown(KeyEvent.KEYCODE_MENU, KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU))
            idle(500)
        }
        println("== $name: ${fragment.javaClass.simpleName}, loading screen " +
            if (view<View>(R.id.loadingView).visibility == View.VISIBLE) "shown" else "hidden")
        adapter.entries.forEachIndexed { i, e ->
            val shown = (list.findViewHolderForAdapterPosition(i) as? MyAdapter.ViewHolder)?.progressBar?.progress
            println("  ${i + 1}. ${e.title} [${e.groupTitle}] ${e.currentProgramTitle ?: "-"} " +
                "${e.startTime?.drop(11)?.take(5) ?: ""}-${e.endTime?.drop(11)?.take(5) ?: ""} ${shown?.let { "$it%" } ?: ""}" +
                if (e.link == adapter.currentActiveUrl) "  <- playing" else "")
        }
        println("  playing: ${playing()} state ${player?.playbackState}")
        println("  header: ${text(R.id.channel_number)} ${text(R.id.channel_name)} | ${text(R.id.current_program_title)} " +
            "${text(R.id.start_time)}-${text(R.id.end_time)}")
        val root = activity.window.decorView
        // The decor view must already be laid out here, since a zero width or height makes
        // createBitmap throw.
        val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        // The path is relative to the working directory, and the target folder must already exist
        // for the stream to open.
        File("target/screen-$name.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("  screenshot: target/screen-$name.png")
    }

    private fun text(id: Int) = view<TextView>(id).text
}
