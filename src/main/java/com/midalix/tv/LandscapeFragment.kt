/*
 * Drives a landscape playback screen whose overlays are shown and hidden by taps, horizontal
 * swipes, buttons and a six-second inactivity timer. onViewCreated binds the views, builds the
 * language and aspect-ratio lists from SharedPreferences under the keys preferred_language and
 * preferred_aspect_ratio, and wires every listener. The aspect-ratio choice is read back and
 * applied again on each onResume. Two flags, isMenuVisible and isCategoryTextVisible, form a
 * three-step menu: hidden, then buttons with a narrow category column, then a wider column with
 * text. The settings panel acts as a hub: each of its sub-panels replaces it while open and
 * returns to it on exit.
 */
package com.midalix.tv

import android.content.Context
import android.content.SharedPreferences
import android.graphics.Color
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.RelativeLayout
import android.widget.ScrollView
import android.widget.TextView

import androidx.annotation.OptIn
import androidx.core.content.ContextCompat
import androidx.media3.common.util.UnstableApi
import androidx.media3.ui.AspectRatioFrameLayout
import androidx.media3.ui.PlayerView
import androidx.recyclerview.widget.RecyclerView
import kotlin.math.abs

/**
 * onChannelClick and onCategorySelected override callbacks declared by BaseFragment.
 */
class LandscapeFragment : BaseFragment() {

    companion object {
        /**
         * Minimum horizontal travel, in pixels as reported by MotionEvent.getX, between
         * finger-down and finger-up for a gesture to count as a swipe; anything shorter is handled
         * as a tap.
         */
        const val MIN_DISTANCE = 150f
    }

    private lateinit var playerContainer: RelativeLayout
    private lateinit var playerView: PlayerView
    private lateinit var buttonMenu: ImageButton
    private lateinit var buttonLeft: ImageButton
    private lateinit var buttonRight: ImageButton
    private lateinit var currentProgramInfoContainer: View
    private lateinit var currentProgramContainer: View
    private lateinit var epgContainer: ScrollView
    private lateinit var categoriesContainer: ScrollView
    private lateinit var buttonsContainer: RecyclerView

    private var isMenuVisible = false // Стан видимості кнопок
    /**
     * Set only by showCategoryText and hideCategoryText, which are private. showCategoryText is
     * reached only while isMenuVisible is true, so this flag is never true while the menu is
     * hidden.
     */
    private var isCategoryTextVisible = false
    /**
     * Hides the current-program overlay. It is assigned in onViewCreated before the first
     * startInactivityTimer call, because posting an unassigned lateinit would throw.
     */
    private lateinit var inactivityRunnable: Runnable
    private val inactivityTimeout: Long = 6000 // 6 секунд
    /**
     * A single handler for the inactivity timer, so removeCallbacks in resetInactivityTimer and
     * onDestroyView can cancel the pending hide.
     */
    private var inactivityHandler = Handler(Looper.getMainLooper())
    /**
     * Touch x positions at ACTION_DOWN and ACTION_UP, compared to tell swipes from taps.
     */
    private var x1 = 0f
    private var x2 = 0f

    private lateinit var buttonSettings: ImageButton
    private lateinit var turnBack: LinearLayout
    private lateinit var emptyBlock: View
    private lateinit var settingsBlock: LinearLayout

    private lateinit var supportButton: TextView
    private lateinit var supportButtonExit: LinearLayout
    private lateinit var supportInfoBlock: LinearLayout

    private var allowArrowChange = false
    lateinit var sharedPreferences: SharedPreferences

    private lateinit var languageButtonExit: LinearLayout
    private lateinit var languageButton: TextView
    private lateinit var languageSelectionBlock: LinearLayout

    private lateinit var languageButtonTextExit: LinearLayout
    private lateinit var languageTextButton: TextView
    private lateinit var languageTextSelectionBlock: LinearLayout

    private lateinit var sizeButtonExit: LinearLayout
    private lateinit var sizeButton: TextView
    private lateinit var sizeSelectionBlock: LinearLayout
    private lateinit var sizeListView: ListView

    private lateinit var  aspectRatioListView: ListView
    private lateinit var languageListView: ListView

    private var currentAspectRatioIndex = 0
    private var defaultWidth: Int = 0
    private var defaultHeight: Int = 0

    /**
     * Row order of the aspect-ratio list. The list position indexes this list both when a row is
     * drawn and when it is clicked. Each label is the string getDisplayTextForAspectRatio maps the
     * matching stored key to.
     */
    val aspectRatios = listOf(
        "Заповнення" to AspectRatio.Fill,
        "По висоті" to AspectRatio.FixedHeight,
        "По ширині" to AspectRatio.FixedWidth
    )

    private val entriesList: MutableList<M3UEntry> = mutableListOf()

    /**
     * Shows entriesList with the first-load flag set to true.
     */
    @OptIn(UnstableApi::class)
    fun displayFirstLoad() {
        val isFirstLoad = true

        displayEntries(entriesList, isFirstLoad, true)
    }

    /**
     * Clicking the same channel twice in a row flips the EPG container and hsvProgram, each to its
     * opposite state. A different channel, or the first click while lastClickedChannelId is still
     * null, shows both. For example, A then A hides them again, while A then B leaves them shown.
     * initializeHsvProgramStartState runs first on every click.
     */
    override fun onChannelClick(channelId: String, channelName: String) {
        Log.d("LandscapeFragment", "Клік на канал з ID: $channelId та назвою: $channelName")

        initializeHsvProgramStartState()

        if (channelId == lastClickedChannelId) {
            epgContainer.visibility = if (epgContainer.visibility == View.VISIBLE) View.GONE else View.VISIBLE
            hsvProgram.visibility = if (hsvProgram.visibility == View.VISIBLE) View.GONE else View.VISIBLE
        } else {
            epgContainer.visibility = View.VISIBLE
            hsvProgram.visibility = View.VISIBLE
        }

        // Recorded after the visibility decision, so the comparison above sees the previous click.
        lastClickedChannelId = channelId
    }

    private var lastClickedChannelId: String? = null

    @OptIn(UnstableApi::class)
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        epgContainer = view.findViewById(R.id.epg_container)
        hsvProgram = view.findViewById(R.id.hsv_program)
        categoriesContainer = view.findViewById(R.id.categories_container)
        buttonsContainer = view.findViewById(R.id.buttons_container)

        // All four panels start hidden. They are shown only through the touch, swipe, button and
        // channel handlers.
        buttonsContainer.visibility = View.GONE
        categoriesContainer.visibility = View.GONE
        epgContainer.visibility = View.GONE
        hsvProgram.visibility = View.GONE

        currentProgramInfoContainer=view.findViewById(R.id.current_program_info_container)
        currentProgramContainer=view.findViewById(R.id.current_program_container)

        playerView = view.findViewById(R.id.player_view)

        buttonMenu = view.findViewById(R.id.button_menu)
        buttonLeft = view.findViewById(R.id.button_left)
        buttonRight = view.findViewById(R.id.button_right)
        buttonSettings= view.findViewById(R.id.button_settings)
        turnBack = view.findViewById(R.id.turn_back)
        emptyBlock = view.findViewById(R.id.empty_block)
        supportButton = view.findViewById(R.id.support_button)
        supportButtonExit = view.findViewById(R.id.support_button_exit)
        supportInfoBlock = view.findViewById(R.id.support_info_block)

        languageButtonExit = view.findViewById(R.id.language_button_exit)
        languageButton = view.findViewById(R.id.language_button)
        languageSelectionBlock = view.findViewById(R.id.language_selection_block)

        languageButtonTextExit = view.findViewById(R.id.text_language_button_exit)
        languageTextButton = view.findViewById(R.id.language_text_button)
        languageTextSelectionBlock = view.findViewById(R.id.language_text_selection_block)

        sizeButtonExit = view.findViewById(R.id.size_button_exit)
        sizeButton = view.findViewById(R.id.size_player_button)
        sizeSelectionBlock = view.findViewById(R.id.size_selection_block)
        sizeListView = view.findViewById(R.id.size_list_view)

        playerContainer = view.findViewById(R.id.player_container)

        settingsBlock = view.findViewById<LinearLayout>(R.id.settings_block)

        aspectRatioListView = view.findViewById(R.id.aspect_ratio_list_view)

        languageListView=view.findViewById(R.id.language_list_view)

        // Private preferences file read and written by the language list, the aspect-ratio list
        // and restoreActiveButton.
        sharedPreferences = requireContext().getSharedPreferences("AppPreferences", Context.MODE_PRIVATE)
        // Parallel arrays: a row position in displayLanguages indexes the stored code in
        // languages, so both must keep the same order and length.
        val languages = arrayOf("uk", "en", "ru")
        val displayLanguages = arrayOf("Українська", "Англійська", "російська")

        // getView reads the stored language on every bind. Calling notifyDataSetChanged after a
        // new value is saved is therefore enough to move the highlight.
        val languageAdapter = object : ArrayAdapter<String>(requireContext(), android.R.layout.simple_list_item_1, displayLanguages) {
            override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
                val view = super.getView(position, convertView, parent) as TextView
                val selectedLanguage = sharedPreferences.getString("preferred_language", "uk")
                if (languages[position] == selectedLanguage) {
                    view.setTextColor(resources.getColor(R.color.activeButtonColor))
                } else {
                    view.setTextColor(Color.WHITE)
                }
                return view
            }
        }
        languageListView.adapter = languageAdapter

        val savedLanguage = sharedPreferences.getString("preferred_language", "uk")
        // indexOf gives -1 for a stored code outside the three, and then no row is checked.
        val savedIndex = languages.indexOf(savedLanguage)
        if (savedIndex != -1) {
            languageListView.setItemChecked(savedIndex, true)
        }

        // The code is saved before notifyDataSetChanged so the redrawn rows read the new value. It
        // is passed to playerManager before applyPreferredAudioTrack is called.
        languageListView.setOnItemClickListener { _, _, position, _ ->
            val selectedLanguage = languages[position]
            sharedPreferences.edit().putString("preferred_language", selectedLanguage).apply()
            playerManager.setPreferredLanguage(selectedLanguage)
            playerManager.applyPreferredAudioTrack()
            languageAdapter.notifyDataSetChanged()
        }

        val aspectRatioNames = aspectRatios.map { it.first }
        // Highlights the row whose value equals what the stored key maps to through
        // getAspectRatioForDisplayText. The stored value is a simple class name, and a missing key
        // falls back to Fill.
        val aspectRatioAdapter = object : ArrayAdapter<String>(requireContext(), android.R.layout.simple_list_item_1, aspectRatioNames) {
            override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
                val view = super.getView(position, convertView, parent) as TextView
                val currentAspectRatio = getAspectRatioForDisplayText(sharedPreferences.getString("preferred_aspect_ratio", "Fill")!!)
                if (aspectRatios[position].second == currentAspectRatio) {
                    view.setTextColor(ContextCompat.getColor(requireContext(), R.color.activeButtonColor))
                } else {
                    view.setTextColor(Color.WHITE)
                }
                return view
            }
        }
        aspectRatioListView.adapter = aspectRatioAdapter

        val savedAspectRatioText = sharedPreferences.getString("preferred_aspect_ratio", "Fill")
        val savedAspectRatioIndex = aspectRatioNames.indexOf(getDisplayTextForAspectRatio(savedAspectRatioText ?: "Fill"))
        if (savedAspectRatioIndex != -1) {
            aspectRatioListView.setItemChecked(savedAspectRatioIndex, true)
        }

        // Applied before the click listener is set, so the player already has the stored resize
        // mode when the fragment first shows.
        applySavedAspectRatio()

        // applyAspectRatio sets the resize mode and stores the key itself. The rows are redrawn
        // afterwards, so the highlight follows the stored value.
        aspectRatioListView.setOnItemClickListener { _, _, position, _ ->
            val newAspectRatio = aspectRatios[position].second
            applyAspectRatio(newAspectRatio)
            sharedPreferences.edit().putString("preferred_aspect_ratio", newAspectRatio.javaClass.simpleName).apply()
            aspectRatioAdapter.notifyDataSetChanged()
            Log.d("SizePlayer", "Аспектне співвідношення змінено на: ${newAspectRatio.javaClass.simpleName}")
        }

        // Sets the narrow category column and focuses buttonsContainer before the entries are
        // displayed.
        hideCategoryText()
        displayFirstLoad()

        inactivityRunnable = Runnable {
            hideUIElements()
        }

        // Any key event restarts the timer. Returning false leaves the event unconsumed, so other
        // handlers still receive it.
        view.setOnKeyListener { _, _, _ ->
            resetInactivityTimer()
            false
        }

        startInactivityTimer()

        // Steps the menu forward the same way a right swipe does: hidden becomes shown, and shown
        // widens the column to text. Once text is shown it changes nothing but still flashes the
        // button, which also restarts the timer.
        buttonMenu.setOnClickListener {
            if (isMenuVisible && !isCategoryTextVisible) {
                showCategoryText()
            } else if (!isCategoryTextVisible) {
                toggleMenuVisibility()
            }
            highlightButton(buttonMenu)
        }

        // Opening settings also hides the current-program overlay. emptyBlock is visible whenever
        // settings is closed and hidden while it is open.
        buttonSettings.setOnClickListener {
            if (settingsBlock.visibility == View.VISIBLE) {
                settingsBlock.visibility = View.GONE
                emptyBlock.visibility = View.VISIBLE
            } else {
                settingsBlock.visibility = View.VISIBLE
                emptyBlock.visibility = View.GONE
                currentProgramContainer.visibility = View.GONE
                currentProgramInfoContainer.visibility=View.GONE
            }
        }

        // Same toggle as the settings button, but it leaves the current-program overlay as it is.
        turnBack.setOnClickListener {
            if (settingsBlock.visibility == View.VISIBLE) {
                settingsBlock.visibility = View.GONE
                emptyBlock.visibility = View.VISIBLE
            } else {
                settingsBlock.visibility = View.VISIBLE
                emptyBlock.visibility = View.GONE
            }
        }

        // The support, language, text-language and size panels all follow this pattern. Each
        // button swaps its panel with settingsBlock, and each exit button acts only while its
        // panel is open, returning to settings.
        supportButton.setOnClickListener {
            Log.d("LandscapeFragment", "support_button clicked")
            if (supportInfoBlock.visibility == View.GONE) {
                supportInfoBlock.visibility = View.VISIBLE
                settingsBlock.visibility = View.GONE
            } else {
                supportInfoBlock.visibility = View.GONE
                settingsBlock.visibility = View.VISIBLE
            }
        }

        languageButton.setOnClickListener {
            Log.d("LandscapeFragment", "languageButton clicked")
            if (languageSelectionBlock.visibility == View.GONE) {
                languageSelectionBlock.visibility = View.VISIBLE
                settingsBlock.visibility = View.GONE
            } else {
                languageSelectionBlock.visibility = View.GONE
                settingsBlock.visibility = View.VISIBLE
            }
        }

        languageTextButton.setOnClickListener {
            Log.d("LandscapeFragment", "languageTextButton clicked")
            if (languageTextSelectionBlock.visibility == View.GONE) {
                languageTextSelectionBlock.visibility = View.VISIBLE
                settingsBlock.visibility = View.GONE
            } else {
                languageTextSelectionBlock.visibility = View.GONE
                settingsBlock.visibility = View.VISIBLE
            }
        }

        sizeButton.setOnClickListener {
            Log.d("LandscapeFragment", "sizeButton clicked")
            if (sizeSelectionBlock.visibility == View.GONE) {
                sizeSelectionBlock.visibility = View.VISIBLE
                settingsBlock.visibility = View.GONE
            } else {
                sizeSelectionBlock.visibility = View.GONE
                settingsBlock.visibility = View.VISIBLE
            }
        }

        supportButtonExit.setOnClickListener {
            Log.d("LandscapeFragment", "support_button_exit clicked")
            if (supportInfoBlock.visibility == View.VISIBLE) {
                supportInfoBlock.visibility = View.GONE
                settingsBlock.visibility = View.VISIBLE
            }
        }

        languageButtonExit.setOnClickListener {
            Log.d("LandscapeFragment", "languageButtonExit clicked")
            if (languageSelectionBlock.visibility == View.VISIBLE) {
                languageSelectionBlock.visibility = View.GONE
                settingsBlock.visibility = View.VISIBLE
            }
        }

        languageButtonTextExit.setOnClickListener {
            Log.d("LandscapeFragment", "languageButtonTextExit clicked")
            if (languageTextSelectionBlock.visibility == View.VISIBLE) {
                languageTextSelectionBlock.visibility = View.GONE
                settingsBlock.visibility = View.VISIBLE
            }
        }

        sizeButtonExit.setOnClickListener {
            Log.d("LandscapeFragment", "sizeButtonExit clicked")
            if (sizeSelectionBlock.visibility == View.VISIBLE) {
                sizeSelectionBlock.visibility = View.GONE
                settingsBlock.visibility = View.VISIBLE
            }
        }

        // Both arrows leave channel switching to playerManager, then flash the button, which also
        // restarts the inactivity timer.
        buttonLeft.setOnClickListener {
            Log.d("buttonLeft", "клік на buttonLeft")
            playerManager.playPreviousChannel()
            highlightButton(buttonLeft)
        }

        buttonRight.setOnClickListener {
            Log.d("buttonRight", "клік на buttonRight")
            playerManager.playNextChannel()
            highlightButton(buttonRight)
        }

        // ACTION_DOWN must return true, or the view would not be sent the matching ACTION_UP.
        // Every other action except ACTION_UP returns false.
        view.setOnTouchListener { _, event ->
            when (event.action) {
                MotionEvent.ACTION_DOWN -> {
                    x1 = event.x
                    true
                }
                MotionEvent.ACTION_UP -> {
                    x2 = event.x
                    // Example: down at x=100 and up at x=300 gives deltaX 200, above 150, so it is
                    // a right swipe. Up at x=200 gives 100, which is handled as a tap. Only
                    // horizontal travel counts.
                    val deltaX = x2 - x1
                    if (abs(deltaX) > MIN_DISTANCE) {
                        if (x2 > x1) {
                            onSwipeRight()
                        } else {
                            onSwipeLeft()
                        }
                    } else {
                        // A tap closes one layer at a time. Open settings collapses to emptyBlock;
                        // otherwise an open support or text-language panel steps back to settings.
                        // The language and size panels are not handled here and close only through
                        // their own buttons.
                        if (settingsBlock.visibility == View.VISIBLE) {
                            settingsBlock.visibility = View.GONE
                            emptyBlock.visibility = View.VISIBLE
                        } else {
                            if (supportInfoBlock.visibility == View.VISIBLE) {
                                supportInfoBlock.visibility = View.GONE
                                settingsBlock.visibility = View.VISIBLE
                            } else {
                                if (languageTextSelectionBlock.visibility == View.VISIBLE) {
                                    languageTextSelectionBlock.visibility = View.GONE
                                    settingsBlock.visibility = View.VISIBLE
                                }
                            }
                        }
                        // isCategoryTextVisible is only true while isMenuVisible is, so this
                        // toggle always hides the menu. hideCategoryText then narrows the column,
                        // and the EPG panels are hidden with it.
                        if (isMenuVisible || isCategoryTextVisible) {
                            toggleMenuVisibility()
                            hideCategoryText()
                            toggleHsvProgramVisibility()
                        }

                        Log.d("PlayerView", "Player clicked")
                        resetInactivityTimer()

                        // Each tap also flips the current-program overlay, independently of the
                        // layers closed above.
                        if (currentProgramContainer.visibility == View.GONE) {
                            currentProgramContainer.visibility = View.VISIBLE
                            currentProgramInfoContainer.visibility = View.VISIBLE
                        } else {
                            currentProgramContainer.visibility = View.GONE
                            currentProgramInfoContainer.visibility= View.GONE
                        }
                    }
                    true
                }
                else -> false
            }
        }
    }

    @OptIn(UnstableApi::class)
    private fun applyAspectRatio(aspectRatio: AspectRatio) {
        Log.d("SizePlayer", "Встановлюється аспектне співвідношення: ${aspectRatio.javaClass.simpleName}")
        when (aspectRatio) {
            is AspectRatio.Fill -> {
                playerView.resizeMode = AspectRatioFrameLayout.RESIZE_MODE_FILL
            }
            is AspectRatio.FixedHeight -> {
                playerView.resizeMode = AspectRatioFrameLayout.RESIZE_MODE_FIXED_HEIGHT
            }
            is AspectRatio.FixedWidth -> {
                playerView.resizeMode = AspectRatioFrameLayout.RESIZE_MODE_FIXED_WIDTH
            }
        }
        playerView.requestLayout()
        sharedPreferences.edit().putString("preferred_aspect_ratio", aspectRatio.javaClass.simpleName).apply()
        Log.d("SizePlayer", "Аспектне співвідношення збережено як: ${aspectRatio.javaClass.simpleName}")
    }

    /**
     * This is the reverse lookup, from a stored simpleName to the label shown in aspectRatios. It
     * is used to find the row to check. Unknown keys resolve to the Fill label, so
     * savedAspectRatioIndex always matches a row.
     */
    private fun getDisplayTextForAspectRatio(aspectRatio: String): String {
        return when (aspectRatio) {
            "Fill" -> "Заповнення"
            "FixedHeight" -> "По висоті"
            "FixedWidth" -> "По ширині"
            else -> "Заповнення"
        }
    }

    /**
     * Both callers in this class pass stored preference keys, not labels. FixedHeight and
     * FixedWidth match their own branches. Fill, like any unknown string, falls to the else branch
     * and gives AspectRatio.Fill. Example: a stored FixedWidth gives AspectRatio.FixedWidth, while
     * a missing key uses the default Fill and gives AspectRatio.Fill.
     */
    fun getAspectRatioForDisplayText(displayText: String): AspectRatio {
        Log.d("SizePlayer", "Перетворення рядка в аспектне співвідношення: $displayText")
        return when (displayText) {
            "FixedHeight" -> AspectRatio.FixedHeight
            "Заповнення" -> AspectRatio.Fill
            "FixedWidth" -> AspectRatio.FixedWidth
            else -> AspectRatio.Fill
        }
    }

    /**
     * Shows the active background for 400 ms, then the hover background. Each call posts its own
     * revert through a new main-thread Handler, so rapid clicks each schedule a revert. The timer
     * reset makes menu and arrow presses count as activity.
     */
    private fun highlightButton(button: ImageButton) {
        button.setBackgroundResource(R.drawable.background_button_active)

        Handler(Looper.getMainLooper()).postDelayed({
            button.setBackgroundResource(R.drawable.background_button_hover_opacity)
        }, 400)

        resetInactivityTimer()
    }

    /**
     * Same stepping as the menu button, without the flash or the timer reset.
     */
    private fun onSwipeRight() {
        Log.d("Swipe", "Свайп вправо")
        if (isMenuVisible && !isCategoryTextVisible) {
            showCategoryText()
        } else if (!isCategoryTextVisible) {
            toggleMenuVisibility()
        }
    }

    /**
     * Steps back one level. With text shown it only narrows the column. With only the menu shown
     * it hides the menu, hides the EPG panels if hsvProgram is showing, and calls
     * adapter.resetArrows. With the menu hidden it does nothing.
     */
    private fun onSwipeLeft() {
        Log.d("Swipe", "Свайп вліво")
        if (isMenuVisible) {
            if (isCategoryTextVisible) {
                hideCategoryText()
            } else {
                toggleMenuVisibility()
                if (hsvProgram.visibility == View.VISIBLE) {
                    toggleHsvProgramVisibility()
                }
                adapter.resetArrows()
            }
        }
    }

    /**
     * attachToRoot is false because the fragment framework adds the returned view to container
     * itself.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_landscape, container, false)
    }

    /**
     * Widens categoriesContainer to weight 0.26 and gives it focus. The cast requires its parent
     * to be a LinearLayout, and reassigning layoutParams is what makes the new weight take effect.
     */
    private fun showCategoryText() {
        isCategoryTextVisible = true
        setTextVisibility(View.VISIBLE)

        val params = categoriesContainer.layoutParams as LinearLayout.LayoutParams
        params.weight = 0.26f
        categoriesContainer.layoutParams = params
        categoriesContainer.requestFocus()
    }

    /**
     * Narrows the column back to weight 0.043 and moves focus to buttonsContainer. It also runs
     * during onViewCreated, so the first layout matches the narrow state.
     */
    private fun hideCategoryText() {
        isCategoryTextVisible = false
        setTextVisibility(View.GONE)
        val params = categoriesContainer.layoutParams as LinearLayout.LayoutParams
        params.weight = 0.043f
        categoriesContainer.layoutParams = params
        buttonsContainer.requestFocus()

    }

    private fun toggleMenuVisibility() {
        isMenuVisible = !isMenuVisible
        updateMenuVisibility()
    }

    /**
     * Only ever hides the EPG container and hsvProgram; they are shown again only from
     * onChannelClick.
     */
    fun toggleHsvProgramVisibility() {
        if (epgContainer.visibility == View.VISIBLE) {
            epgContainer.visibility = View.GONE
        }
        if (hsvProgram.visibility == View.VISIBLE) {
            hsvProgram.visibility = View.GONE
        }
    }

    /**
     * The menu buttons and the category column always share one visibility, derived from
     * isMenuVisible.
     */
    private fun updateMenuVisibility() {
        val visibility = if (isMenuVisible) View.VISIBLE else View.GONE
        buttonsContainer.visibility = visibility
        categoriesContainer.visibility = visibility
    }

    override fun onCategorySelected(category: String) {
        Log.d("LandscapeFragment", "Вибрано категорію: $category")
    }

    /**
     * Removing the pending hide keeps hideUIElements from touching views after they are destroyed.
     */
    override fun onDestroyView() {
        super.onDestroyView()
        inactivityHandler.removeCallbacks(inactivityRunnable)
    }

    /**
     * Posts the hide to run inactivityTimeout ms (6000) from now.
     */
    private fun startInactivityTimer() {
        inactivityHandler.postDelayed(inactivityRunnable, inactivityTimeout)
    }

    /**
     * Removing before posting makes the six-second window count from the latest activity instead
     * of the first.
     */
    private fun resetInactivityTimer() {
        inactivityHandler.removeCallbacks(inactivityRunnable)
        startInactivityTimer()
    }

    /**
     * Hides only the current-program overlay. Menus, settings and EPG panels stay as they are when
     * the timer fires.
     */
    private fun hideUIElements() {
        if (currentProgramContainer.visibility == View.VISIBLE) {
            currentProgramContainer.visibility = View.GONE
            currentProgramInfoContainer.visibility = View.GONE
        }
    }

    /**
     * A missing key defaults to Fill. The stored string is resolved by
     * getAspectRatioForDisplayText and applied again, which also writes it back.
     */
    private fun applySavedAspectRatio() {
        val savedAspectRatio = sharedPreferences.getString("preferred_aspect_ratio", "Fill")
        Log.d("SizePlayer", "Збережене аспектне співвідношення при завантаженні фрагменту: $savedAspectRatio")
        val aspectRatio = getAspectRatioForDisplayText(savedAspectRatio!!)
        Log.d("SizePlayer", "Отримане аспектне співвідношення з рядка: ${aspectRatio.javaClass.simpleName}")
        applyAspectRatio(aspectRatio)
        Log.d("SizePlayer", "Аспектне співвідношення відновлено як: ${aspectRatio.javaClass.simpleName}")
    }


    /**
     * Runs after onViewCreated, so the aspect ratio is applied once more here, and the stored
     * active button is clicked on every return to the screen.
     */
    override fun onResume() {
        super.onResume()
        applySavedAspectRatio()
        restoreActiveButton()
    }

    /**
     * performClick runs the button's listener as if it were tapped. With no stored id it clicks
     * button_menu, which steps the menu forward. It does nothing when the fragment has no view or
     * the id is not found in it.
     */
    private fun restoreActiveButton() {
        val activeButtonId = sharedPreferences.getInt("active_button_id", R.id.button_menu)
        val button = view?.findViewById<ImageButton>(activeButtonId)
        button?.performClick()
    }
}
