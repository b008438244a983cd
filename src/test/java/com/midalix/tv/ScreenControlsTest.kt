/*
 * Drives the settings panels, the phone controls, landscape gestures and television remote keys,
 * checking which blocks are visible after each step. The helpers click or press, then advance the
 * fake clock a little so that posted UI work runs. touch sends a down and an up 100 ms apart, and
 * a tap is a touch that does not move. The width of the categories is read from their container's
 * layout weight.
 */
package com.midalix.tv

import android.content.Context
import android.content.DialogInterface
import android.os.SystemClock
import android.os.Vibrator
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.ShadowVibrator

/** Settings panels, portrait controls, landscape gestures and the TV remote keys. */
class ScreenControlsTest : AppTest() {
    private fun shown(id: Int) = view<View>(id).visibility == View.VISIBLE
    private fun click(id: Int) { view<View>(id).performClick(); idle(10) }
    /**
     * press returns onKeyDown's handled flag and then idles 200 ms, so any focus and visibility
     * changes the key posts have run.
     */
    private fun press(code: Int) = activity.onKeyDown(code, KeyEvent(KeyEvent.ACTION_DOWN, code)).also { idle(200) }
    /**
     * Shown requires both containers to be visible, which is why the hidden checks below test that
     * neither of them is.
     */
    private val overlayShown get() = shown(R.id.current_program_container) && shown(R.id.current_program_info_container)
    private fun waitOverlayHidden() = waitFor("overlay hidden") { !shown(R.id.current_program_container) }
    private fun categoryWeight() = (view<View>(R.id.categories_container).layoutParams as LinearLayout.LayoutParams).weight
    private fun labelsShown(): Boolean {
        val buttons = view<LinearLayout>(R.id.hsv_navigation)
        // Labels count as shown when every button's second child, its text, is visible. An empty
        // row of buttons therefore counts as shown.
        return (0 until buttons.childCount).all { (buttons.getChildAt(it) as LinearLayout).getChildAt(1).visibility == View.VISIBLE }
    }

    /** Each settings row opens its panel over the settings block and the panel's exit row brings the block back. */
    private fun openAndCloseEachPanel(vararg rows: Pair<Int, Int>) {
        val panels = listOf(R.id.language_selection_block, R.id.size_selection_block, R.id.language_text_selection_block, R.id.support_info_block)
        // Row i must open panels[i], so the pairs are passed in panel order: language, size, text
        // language, support.
        rows.forEachIndexed { i, (row, exit) ->
            click(row)
            assertEquals(listOf(false, true), listOf(shown(R.id.settings_block), shown(panels[i])))
            click(exit)
            assertEquals(listOf(true, false), listOf(shown(R.id.settings_block), shown(panels[i])))
        }
    }

    private val phoneRows = arrayOf(R.id.language_button to R.id.language_button_exit, R.id.size_player_button to R.id.size_button_exit,
        R.id.language_text_button to R.id.text_language_button_exit, R.id.support_button to R.id.support_button_exit)

    @Test @Config(qualifiers = "television")
    fun televisionSettingsRowsCycleAndBackClosesTheInnermostLayerFirst() {
        launch()
        waitForPlaying()
        val rows = listOf(R.id.turn_back, R.id.language_block, R.id.size_player_block, R.id.text_language_block, R.id.support_button_block)
        // Comparing constant states matches backgrounds inflated from the same drawable resource,
        // even when the drawable objects differ.
        val active = activity.getDrawable(R.drawable.background_button_active)!!.constantState
        // The focused row is the one row with the active background.
        fun highlighted(): Int {
            val on = rows.filter { view<View>(it).background.constantState == active }
            // The highlighted rows must be exactly the focused ones, so highlight and focus cannot
            // drift apart.
            assertEquals(rows.filter { view<View>(it).hasFocus() }, on)
            return on.single()
        }
        click(R.id.button_settings)
        assertTrue(shown(R.id.settings_block))
        assertEquals(R.id.turn_back, highlighted())
        // Five DOWN presses wrap round the five rows: i % 5 gives rows 1, 2, 3, 4 and then row 0
        // again.
        for (i in 1..5) {
            press(KeyEvent.KEYCODE_DPAD_DOWN)
            assertEquals(rows[i % 5], highlighted())
        }
        // From turn_back, UP wraps to the support row, and the second UP goes to the text-language
        // row.
        press(KeyEvent.KEYCODE_DPAD_UP)
        press(KeyEvent.KEYCODE_DPAD_UP)
        assertEquals(R.id.text_language_block, highlighted())

        // BACK closes the open panel first, back onto the row that opened it, then the settings block.
        click(R.id.text_language_block)
        assertTrue(shown(R.id.language_text_selection_block))
        press(KeyEvent.KEYCODE_BACK)
        assertEquals(listOf(true, false), listOf(shown(R.id.settings_block), shown(R.id.language_text_selection_block)))
        assertEquals(R.id.text_language_block, highlighted())
        press(KeyEvent.KEYCODE_BACK)
        assertFalse(shown(R.id.settings_block))
        // Closing settings with BACK leaves empty_block shown in their place.
        assertTrue(shown(R.id.empty_block))

        // Opened again, settings highlight only the row that takes focus.
        click(R.id.button_settings)
        assertEquals(R.id.turn_back, highlighted())
        openAndCloseEachPanel(R.id.language_block to R.id.language_button_exit, R.id.size_player_block to R.id.size_button_exit,
            R.id.text_language_block to R.id.text_language_button_exit, R.id.support_button_block to R.id.support_button_exit)
        click(R.id.turn_back)
        assertFalse(shown(R.id.settings_block))
    }

    @Test @Config(qualifiers = "port")
    fun portraitTabsBottomBarAndOverlay() {
        launch()
        waitForPlaying()
        val containers = listOf(R.id.categories_container, R.id.buttons_container, R.id.epg_container)
        // Each tab shows only its own container. For example, button2 shows buttons_container
        // alone.
        listOf(R.id.button1, R.id.button2, R.id.button3).forEachIndexed { i, tab ->
            click(tab)
            assertEquals(containers.map { it == containers[i] }, containers.map { shown(it) })
        }
        click(R.id.button1)
        assertTrue(labelsShown())

        val vibrator = shadowOf(activity.getSystemService(Context.VIBRATOR_SERVICE) as Vibrator)
        click(R.id.button_menu)
        assertTrue(shown(R.id.settings_block))
        // Opening the menu vibrates for 10 ms. reset clears that record so the next 10 ms reading
        // can only come from button_left.
        assertEquals(10L, vibrator.milliseconds)
        openAndCloseEachPanel(*phoneRows)
        ShadowVibrator.reset()
        click(R.id.button_left)
        assertFalse(shown(R.id.settings_block))
        assertEquals(10L, vibrator.milliseconds)
        click(R.id.button_right)
        // button_right only shows a coming-soon toast.
        assertEquals("Функціонал скоро буде доступним.", ShadowToast.getTextOfLatestToast())

        // A tap on the video toggles the overlay, which hides 5 s after the last tap.
        val video = view<View>(R.id.player_view)
        waitOverlayHidden()
        // A tap at 0 shows the overlay, a tap at 3000 ms hides it, and a third tap shows it again.
        // The overlay is still up 4900 ms after that third tap and gone by 5100 ms, so the timer
        // restarts from the last tap.
        tap(video, 50f, 50f)
        assertTrue(overlayShown)
        idle(3000)
        tap(video, 50f, 50f)
        assertFalse(overlayShown)
        tap(video, 50f, 50f)
        idle(4900)
        assertTrue(overlayShown)
        idle(200)
        assertFalse(shown(R.id.current_program_container) || shown(R.id.current_program_info_container))
    }

    private fun touch(target: View, fromX: Float, toX: Float, y: Float) {
        // Both events share the down time t, and the up is stamped 100 ms later. When fromX and
        // toX differ, this makes a short swipe.
        val t = SystemClock.uptimeMillis()
        target.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, fromX, y, 0))
        target.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, toX, y, 0))
        idle(10)
    }

    private fun tap(target: View, x: Float, y: Float) = touch(target, x, x, y)

    @Test @Config(qualifiers = "land")
    fun landscapeSwipesTapsAndOverlay() {
        launch()
        waitForPlaying()
        // The fragment's root view receives the raw touches, so the gestures are sent to it.
        val root = fragment.requireView()
        // Swipes run over the video, right of the list; taps at the top left, clear of every panel.
        val (near, far, y) = Triple(root.width * 0.55f, root.width * 0.95f, root.height * 0.3f)
        fun menuShown() = shown(R.id.buttons_container) && shown(R.id.categories_container)
        assertTrue(menuShown())
        // A left swipe hides list and categories, and a right swipe shows them narrow at weight
        // 0.043. A second right swipe widens them to 0.26 with labels. A left swipe then narrows
        // them, and another left swipe hides them.
        touch(root, far, near, y)
        assertFalse(shown(R.id.buttons_container) || shown(R.id.categories_container))
        touch(root, near, far, y)
        assertTrue(menuShown())
        assertEquals(0.043f, categoryWeight())
        touch(root, near, far, y)
        assertEquals(0.26f, categoryWeight())
        assertTrue(labelsShown())
        touch(root, far, near, y)
        assertEquals(0.043f, categoryWeight())
        assertFalse(labelsShown())
        assertTrue(menuShown())
        touch(root, far, near, y)
        assertFalse(shown(R.id.buttons_container) || shown(R.id.categories_container))

        click(R.id.button_settings)
        openAndCloseEachPanel(*phoneRows)
        click(R.id.turn_back)
        assertFalse(shown(R.id.settings_block))

        // A tap closes one settings layer and toggles the overlay; the overlay hides 6 s after the last tap.
        waitOverlayHidden()
        click(R.id.button_settings)
        click(R.id.support_button)
        tap(root, root.width * 0.2f, root.height * 0.1f)
        assertEquals(listOf(true, false), listOf(shown(R.id.settings_block), shown(R.id.support_info_block)))
        assertTrue(overlayShown)
        tap(root, root.width * 0.2f, root.height * 0.1f)
        assertFalse(shown(R.id.settings_block))
        assertFalse(overlayShown)
        tap(root, root.width * 0.2f, root.height * 0.1f)
        // The overlay shown by the third tap is still up at 5900 ms and gone by 6100 ms.
        idle(5900)
        assertTrue(overlayShown)
        idle(200)
        assertFalse(shown(R.id.current_program_container) || shown(R.id.current_program_info_container))
    }

    @Test @Config(qualifiers = "television")
    fun televisionRemoteKeysAndTheExitQuestion() {
        launch()
        waitForPlaying()
        waitOverlayHidden()
        fun listShown() = shown(R.id.buttons_container) && shown(R.id.categories_container)
        assertFalse(listShown())
        // MENU is reported as handled and opens the list, and BACK then closes it.
        assertTrue(press(KeyEvent.KEYCODE_MENU))
        assertTrue(listShown())
        press(KeyEvent.KEYCODE_BACK)
        assertFalse(listShown())

        // LEFT opens the list, then widens the categories; RIGHT narrows them, then opens the guide; LEFT closes it.
        press(KeyEvent.KEYCODE_DPAD_LEFT)
        assertTrue(listShown() && list.hasFocus())
        press(KeyEvent.KEYCODE_DPAD_LEFT)
        // On television the widened categories use weight 0.23, not the 0.26 of landscape.
        assertEquals(0.23f, categoryWeight())
        assertTrue(labelsShown())
        press(KeyEvent.KEYCODE_DPAD_RIGHT)
        assertEquals(0.043f, categoryWeight())
        assertFalse(labelsShown())
        // With the categories already narrow, the second RIGHT returns true and opens the guide.
        assertTrue(press(KeyEvent.KEYCODE_DPAD_RIGHT))
        assertTrue(shown(R.id.epg_container) && shown(R.id.hsv_program))
        press(KeyEvent.KEYCODE_DPAD_LEFT)
        assertFalse(shown(R.id.epg_container))
        assertTrue(listShown())

        // BACK closes the list, CENTER shows the overlay, BACK hides it, then BACK asks before leaving.
        press(KeyEvent.KEYCODE_BACK)
        assertFalse(listShown())
        press(KeyEvent.KEYCODE_DPAD_CENTER)
        assertTrue(overlayShown)
        press(KeyEvent.KEYCODE_BACK)
        assertFalse(overlayShown)
        press(KeyEvent.KEYCODE_BACK)
        // BACK with nothing open shows a question dialog. Its negative button must dismiss it
        // without finishing the activity. A later BACK must build a new dialog, whose positive
        // button finishes the activity.
        val question = ShadowDialog.getLatestDialog() as AlertDialog
        assertEquals("Ви дійсно бажаєте вийти?", question.findViewById<TextView>(android.R.id.message)!!.text.toString())
        question.getButton(DialogInterface.BUTTON_NEGATIVE).performClick()
        idle(10)
        assertFalse(question.isShowing || activity.isFinishing)
        press(KeyEvent.KEYCODE_BACK)
        val again = ShadowDialog.getLatestDialog() as AlertDialog
        assertTrue(again !== question && again.isShowing)
        again.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        idle(10)
        assertTrue(activity.isFinishing)
    }
}
