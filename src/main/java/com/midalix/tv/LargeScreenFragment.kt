/*
 * Runs the full-screen TV player screen. onViewCreated binds the layout, builds the audio-language
 * and aspect-ratio pickers on the AppPreferences store and wires click listeners, while onKeyDown
 * turns remote keys into panel changes, focus moves and channel switches through playerManager and
 * adapter. Five boolean flags record which layer is open (channel list, categories, wide
 * categories, settings, EPG), and the key handler branches on them, so panels should open and
 * close through their toggle methods. Two main-thread handlers keep timers: one hides the
 * current-program panel after 6 s without keys, and the other waits 2 s after the last digit
 * before jumping to that channel.
 */
package com.midalix.tv

import android.content.Context
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.content.SharedPreferences
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.RelativeLayout
import android.widget.ScrollView
import android.widget.TextView

import androidx.appcompat.app.AlertDialog
import androidx.core.content.ContextCompat
import androidx.media3.ui.AspectRatioFrameLayout
import androidx.media3.ui.PlayerView
import androidx.recyclerview.widget.RecyclerView

/**
 * Declared at top level, so a single list is shared package-wide rather than held per fragment;
 * the key handler searches it for the entry whose link equals the adapter's active URL.
 */
var entries: List<M3UEntry> = emptyList()

var currentChannelIndex: Int = 0

/**
 * Implements RemoteControlKeyListener through onKeyDown and OnCategoryFilteredListener through
 * onCategorySelected and onCategoryFiltered; it registers itself for the latter in onViewCreated.
 */
class LargeScreenFragment : BaseFragment(), RemoteControlKeyListener, OnCategoryFilteredListener {

    private lateinit var buttonLeft: ImageButton
    private lateinit var buttonRight: ImageButton
    private lateinit var buttonMenu: ImageButton
    private lateinit var buttonSettings: ImageButton
    private lateinit var turnBack: LinearLayout
    private lateinit var currentProgramInfoContainer: View
    private lateinit var currentProgramContainer: View
    private lateinit var emptyBlock: View
    private lateinit var settingsBlock: LinearLayout
    private lateinit var languageBlock: LinearLayout
    private lateinit var sizePlayerBlock: LinearLayout
    private lateinit var textLanguageBlock: LinearLayout
    private lateinit var supportButtonBlock: LinearLayout
    private lateinit var supportInfoBlock: LinearLayout
    private lateinit var languageTextSelectionBlock: LinearLayout
    private lateinit var supportButtonExit: LinearLayout
    private lateinit var languageButtonTextExit: LinearLayout
    private lateinit var languageButtonExit: LinearLayout
    private lateinit var sizeSelectionBlock: LinearLayout
    private lateinit var languageListView: ListView
    private lateinit var sizeButtonExit: LinearLayout
    private lateinit var languageSelectionBlock: LinearLayout
    private lateinit var buttonsContainer: RecyclerView
    private lateinit var categoriesContainer: ScrollView
    /**
     * These flags are flipped only by their toggle methods or, for isSettingsVisible, by the
     * settings listeners and the BACK case. onKeyDown reads them to pick which layer a key acts
     * on.
     */
    private var isButtonsVisible = false
    private var isCategoryVisible = false
    /**
     * True while the categories column is widened to weight 0.23 with its text shown, false while
     * it is collapsed to 0.043.
     */
    private var isCategorySize = false
    private var isSettingsVisible = false
    private var isEpgVisible = false
    private lateinit var epgContainer: ScrollView
    private lateinit var numericInputTextView: TextView
    private lateinit var playerContainer: RelativeLayout

    private lateinit var aspectRatioListView: ListView

    /**
     * Read through to the adapter on every access rather than cached.
     */
    private val currentActiveUrl get() = adapter.currentActiveUrl

    /**
     * A one-shot hide: once it fires, nothing reposts it until the next key reaches
     * resetInactivityTimer.
     */
    private lateinit var inactivityRunnable: Runnable
    private val inactivityTimeout = 6000L
    private val inactivityHandler = Handler(Looper.getMainLooper())

    private var numericInput = ""
    /**
     * Used only for the digit timeout, so clearing all its messages in onKeyDown cancels just the
     * pending channel jump.
     */
    private val numericInputHandler = Handler(Looper.getMainLooper())
    private val numericInputTimeout = 2000L // 2 секунди на введення

    private lateinit var playerView: PlayerView

    /**
     * Public because LanguageListAdapter reads the saved language from it; it is assigned in
     * onViewCreated, and any earlier access throws.
     */
    lateinit var sharedPreferences: SharedPreferences

    /**
     * List order fixes row positions (0 Fill, 1 FixedHeight, 2 FixedWidth): the aspect-ratio rows
     * are built from the first elements, and the click listener indexes this list by row position.
     */
    val aspectRatios = listOf(
        "Заповнення" to AspectRatio.Fill,
        "По висоті" to AspectRatio.FixedHeight,
        "По ширині" to AspectRatio.FixedWidth
    )

    /**
     * Only logs the selected category; the list reacts through onCategoryFiltered instead.
     */
    override fun onCategorySelected(category: String) {
        Log.d("PortraitFragment", "Вибрано категорію: $category")
    }

    /**
     * All view lookups and the preferences assignment have to come before the two initialize
     * calls, which use languageListView, aspectRatioListView, playerView and sharedPreferences.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        buttonMenu = view.findViewById(R.id.button_menu)
        buttonLeft = view.findViewById(R.id.button_left)
        buttonRight = view.findViewById(R.id.button_right)
        buttonSettings = view.findViewById(R.id.button_settings)
        currentProgramInfoContainer = view.findViewById(R.id.current_program_info_container)
        currentProgramContainer = view.findViewById(R.id.current_program_container)
        emptyBlock  = view.findViewById(R.id.empty_block)
        settingsBlock  = view.findViewById(R.id.settings_block)
        turnBack  = view.findViewById(R.id.turn_back)
        languageBlock = view.findViewById(R.id.language_block)
        sizePlayerBlock = view.findViewById(R.id.size_player_block)
        textLanguageBlock = view.findViewById(R.id.text_language_block)
        supportButtonBlock = view.findViewById(R.id.support_button_block)
        supportInfoBlock = view.findViewById(R.id.support_info_block)
        languageTextSelectionBlock = view.findViewById(R.id.language_text_selection_block)
        sizeSelectionBlock = view.findViewById(R.id.size_selection_block)
        languageSelectionBlock = view.findViewById(R.id.language_selection_block)
        supportButtonExit = view.findViewById(R.id.support_button_exit)
        languageButtonTextExit = view.findViewById(R.id.text_language_button_exit)
        languageButtonExit = view.findViewById(R.id.language_button_exit)
        sizeButtonExit = view.findViewById(R.id.size_button_exit)
        playerView = view.findViewById(R.id.player_view)
        // Both pickers keep their choices in this store, under preferred_language and
        // preferred_aspect_ratio.
        sharedPreferences = requireContext().getSharedPreferences("AppPreferences", Context.MODE_PRIVATE)
        aspectRatioListView = view.findViewById(R.id.aspect_ratio_list_view)
        languageListView = view.findViewById(R.id.language_list_view)
        playerContainer = view.findViewById(R.id.player_container)
        numericInputTextView = view.findViewById(R.id.numeric_input_text_view)

        initializeAudioTrackSelection()
        initializeAspectRatioSelection()

        // Функціональність для кнопки налаштувань

        buttonSettings.setOnClickListener {
            // Toggles the settings panel. Opening it also hides both current-program containers,
            // so the two never show together, and puts focus on turnBack as the first row of the
            // ring.
            if (settingsBlock.visibility == View.VISIBLE) {
                settingsBlock.visibility = View.GONE
                emptyBlock.visibility = View.VISIBLE
            } else {
                settingsBlock.visibility = View.VISIBLE
                emptyBlock.visibility = View.GONE
                currentProgramContainer.visibility = View.GONE
                currentProgramInfoContainer.visibility = View.GONE
                // Встановити фокус на першу кнопку
                turnBack.isFocusable = true
                turnBack.isFocusableInTouchMode = true
                turnBack.requestFocus()
                // Highlights turnBack alone at once, because the key handler only repaints
                // backgrounds after UP or DOWN moves focus, and BACK leaves the last row highlighted.
                updateBackgrounds(turnBack, listOf(turnBack, languageBlock, sizePlayerBlock, textLanguageBlock, supportButtonBlock))
                // Set once the panel is open, so BACK in onKeyDown routes to the settings layers
                // first.
                isSettingsVisible = true
            }
        }

        // Функціональність для кнопки повернення назад

        turnBack.setOnClickListener {
            // Перевірка, чи видно settings_block
            if (settingsBlock.visibility == View.VISIBLE) {
                // Closing mirrors the last settings case of BACK in onKeyDown (hide the panel,
                // show emptyBlock, reset the settings button, drop the flag) and additionally
                // repaints turnBack plain.
                settingsBlock.visibility = View.GONE
                emptyBlock.visibility = View.VISIBLE
                turnBack.clearFocus()
                turnBack.background = ContextCompat.getDrawable(requireContext(), R.drawable.background_button)
                // Знімаємо фокус з cброшуємо колір кнопки налаштувань
                clearButtonFocus(buttonSettings)
                isSettingsVisible = false // Встановлюємо, що settings_block не видно
            } else {
                settingsBlock.visibility = View.VISIBLE
                emptyBlock.visibility = View.GONE
            }
        }

        // Функціональність для кнопки підтримки

        supportButtonBlock.setOnClickListener {
            // Each sub-panel opener follows the same steps: show the sub-panel, hide settings,
            // paint its exit row active and focus it. The matching exit listener and BACK case
            // undo this and return focus to the settings row that opened it.
            supportInfoBlock.visibility = View.VISIBLE
            settingsBlock.visibility = View.GONE // Сховати settings_block
            settingsBlock.clearFocus() // Знімаємо фокус з settings_block
            supportButtonExit.background = ContextCompat.getDrawable(requireContext(), R.drawable.background_button_active)
            supportButtonExit.requestFocus() // Встановити фокус на кнопку "Вийти" в supportInfoBlock
        }

        supportButtonExit.setOnClickListener {
            supportInfoBlock.visibility = View.GONE
            settingsBlock.visibility = View.VISIBLE // Повернути settings_block
            supportButtonBlock.requestFocus() // Встановити фокус на supportButtonBlock
            supportButtonExit.background = ContextCompat.getDrawable(requireContext(), R.drawable.background_button)
        }

        // Функціональність для кнопки вибору мови тексту

        textLanguageBlock.setOnClickListener {
            languageTextSelectionBlock.visibility = View.VISIBLE
            settingsBlock.visibility = View.GONE // Сховати settings_block
            settingsBlock.clearFocus() // Знімаємо фокус з settings_block
            languageButtonTextExit.background = ContextCompat.getDrawable(requireContext(), R.drawable.background_button_active)
            languageButtonTextExit.requestFocus() // Встановити фокус на кнопку "Вийти" в languageTextSelectionBlock
        }

        languageButtonTextExit.setOnClickListener {
            languageTextSelectionBlock.visibility = View.GONE
            settingsBlock.visibility = View.VISIBLE // Повернути settings_block
            textLanguageBlock.requestFocus() // Встановити фокус на textLanguageBlock
            languageButtonTextExit.background = ContextCompat.getDrawable(requireContext(), R.drawable.background_button)
        }

        // Функціональність для кнопки вибору мови аудіо

        languageBlock.setOnClickListener {
            languageSelectionBlock.visibility = View.VISIBLE
            settingsBlock.visibility = View.GONE // Сховати settings_block
            settingsBlock.clearFocus() // Знімаємо фокус з settings_block
            languageButtonExit.background = ContextCompat.getDrawable(requireContext(), R.drawable.background_button_active)
            languageButtonExit.requestFocus() // Встановити фокус на кнопку "Вийти" в languageSelectionBlock
        }

        languageButtonExit.setOnClickListener {
            languageSelectionBlock.visibility = View.GONE
            settingsBlock.visibility = View.VISIBLE // Повернути settings_block
            languageBlock.requestFocus() // Встановити фокус на languageBlock
            languageButtonExit.background = ContextCompat.getDrawable(requireContext(), R.drawable.background_button)
        }

        // Функціональність для кнопки вибору розміру програвача

        sizePlayerBlock.setOnClickListener {
            sizeSelectionBlock.visibility = View.VISIBLE
            settingsBlock.visibility = View.GONE // Сховати settings_block
            settingsBlock.clearFocus() // Знімаємо фокус з settings_block
            sizeButtonExit.background = ContextCompat.getDrawable(requireContext(), R.drawable.background_button_active)
            sizeButtonExit.requestFocus() // Встановити фокус на кнопку "Вийти" в sizeSelectionBlock
        }

        sizeButtonExit.setOnClickListener {
            sizeSelectionBlock.visibility = View.GONE
            settingsBlock.visibility = View.VISIBLE // Повернути settings_block
            sizePlayerBlock.requestFocus() // Встановити фокус на sizePlayerBlock
            sizeButtonExit.background = ContextCompat.getDrawable(requireContext(), R.drawable.background_button)
        }

        // Функціональність для кнопки переключення кнопок каналів
        buttonMenu.setOnClickListener {
            // Same sequence as the MENU key in onKeyDown. The 100 ms delay gives buttonsContainer,
            // just made visible, time to lay out its rows before the adapter asks the active one
            // to take focus.
            Log.d("MenuKlik", "клік на меню")
            clearButtonFocus(buttonRight)
            clearButtonFocus(buttonLeft)
            clearButtonFocus(buttonSettings)
            toggleButtonsVisibility() // Переключаємо видимість кнопок
            // Встановити фокус на останню активну кнопку
            buttonsContainer.postDelayed({
                adapter.requestFocusForActiveItem(buttonsContainer)
            }, 100) // Затримка в 100 мс
        }

        // Функціональність для кнопок buttonLeft і buttonRight

        buttonLeft.setOnClickListener {
            Log.d("buttonLeft", "клік на buttonLeft")
            playerManager.playPreviousChannel()
        }

        buttonRight.setOnClickListener {
            Log.d("buttonRight", "клік на buttonRight")
            playerManager.playNextChannel()
        }

        // Must be assigned before startInactivityTimer below posts it, or the lateinit read would
        // throw.
        inactivityRunnable = Runnable {
            hideUIElements()
        }

        // Встановлюємо обробник для всього екрану, щоб скидати таймер при будь-якому русі або події дистанційного керування
        view.setOnKeyListener { _, _, _ ->
            resetInactivityTimer()
            false // повертаємо false, щоб інші обробники подій дистанційного керування також спрацювали
        }

        // Запускаємо таймер при ініціалізації
        startInactivityTimer()

        // Спочатку розкриваємо елемент

        currentProgramContainer.visibility = View.VISIBLE
        currentProgramInfoContainer.visibility = View.VISIBLE

        // Ініціалізація та отримання посилань на елементи

        registerOnCategoryFilteredListener(this)

        hsvProgram = view.findViewById(R.id.hsv_program)

        buttonsContainer = view.findViewById(R.id.buttons_container)

        categoriesContainer = view.findViewById(R.id.categories_container)

        epgContainer = view.findViewById(R.id.epg_container)

        // Перше приховування кнопок
        buttonsContainer.visibility = View.GONE
        // Sets the starting state explicitly: after this, each container's visibility matches its
        // flag, which starts false.
        categoriesContainer.visibility = View.GONE
        epgContainer.visibility = View.GONE

        // Використання Handler для затримки виклику toggleButtonsVisibility()
        toggleButtonsVisibility()
        // Worked trace: the direct call sets isButtonsVisible and isCategoryVisible true and shows
        // both containers. Because toggleCategoriesVisibility hides a visible current-program
        // panel, it also hides the panel shown above. Ten milliseconds later the posted call flips
        // both flags back to false and hides both containers again.
        Handler(Looper.getMainLooper()).postDelayed({
            toggleButtonsVisibility()
        }, 10)

        addEmptyItemsForScroll = true // додавання пустого рядка у RecyclerView щоб не закривати останній елемент у списку

    }


    /**
     * Row i shows displayLanguages[i] and stores languages[i], so both arrays must keep the same
     * order and length.
     */
    private fun initializeAudioTrackSelection() {
        val languages = arrayOf("uk", "en", "ru")
        val displayLanguages = arrayOf("Українська", "Англійська", "Російська")

        val adapter = LanguageListAdapter(displayLanguages, this, languages, requireContext())
        languageListView.adapter = adapter

        // A saved code missing from languages gives indexOf -1 and leaves no row checked; a saved
        // en checks row 1.
        val savedLanguage = sharedPreferences.getString("preferred_language", "uk")
        val position = languages.indexOf(savedLanguage)
        if (position != -1) {
            languageListView.setItemChecked(position, true)
        }

        // apply updates the in-memory value at once and writes to disk later, so the
        // notifyDataSetChanged redraw already sees the new code. playerManager gets the code
        // before it is asked to apply the audio track.
        languageListView.setOnItemClickListener { _, _, position, _ ->
            val selectedLanguage = languages[position]
            sharedPreferences.edit().putString("preferred_language", selectedLanguage).apply()
            playerManager.setPreferredLanguage(selectedLanguage)
            playerManager.applyPreferredAudioTrack()
            adapter.notifyDataSetChanged()
        }
    }

    /**
     * Builds the rows from the first elements of aspectRatios and restores the saved choice before
     * any click can arrive.
     */
    private fun initializeAspectRatioSelection() {
        val aspectRatioNames = aspectRatios.map { it.first }
        val aspectRatioAdapter = AspectRatioListAdapter(aspectRatioNames, this, requireContext())
        aspectRatioListView.adapter = aspectRatioAdapter

        // The stored value is a simple class name. For example, FixedWidth becomes the label По
        // ширині, found at index 2, so row 2 is checked; with nothing saved, Fill gives Заповнення
        // at row 0.
        val savedAspectRatio = sharedPreferences.getString("preferred_aspect_ratio", AspectRatio.Fill::class.java.simpleName)
        val aspectRatioPosition = aspectRatioNames.indexOf(getDisplayTextForAspectRatio(savedAspectRatio ?: AspectRatio.Fill::class.java.simpleName))
        if (aspectRatioPosition != -1) {
            aspectRatioListView.setItemChecked(aspectRatioPosition, true)
        }

        // Applies the saved mode to playerView as soon as the list is ready, before the click
        // listener exists.
        applySavedAspectRatio()

        // position indexes aspectRatios, so the row order and the list order must agree. What gets
        // saved is the object's simple class name, e.g. FixedHeight, which is the form both lookup
        // methods read back.
        aspectRatioListView.setOnItemClickListener { _, _, position, _ ->
            val selectedAspectRatio = aspectRatios[position].second
            applyAspectRatio(selectedAspectRatio)
            sharedPreferences.edit().putString("preferred_aspect_ratio", selectedAspectRatio::class.java.simpleName).apply()
            aspectRatioAdapter.notifyDataSetChanged()
            Log.d("SizePlayer", "Аспектне співвідношення змінено на: ${selectedAspectRatio::class.java.simpleName}")
            updatePlayerView()
        }
    }

    /**
     * The when covers the sealed class exhaustively, so a new subclass will not compile until it
     * gets a branch here. Every caller also persists the choice, including the restore path from
     * onResume.
     */
    private fun applyAspectRatio(aspectRatio: AspectRatio) {
        Log.d("SizePlayer", "Встановлюється аспектне співвідношення: ${aspectRatio::class.java.simpleName}")
        val resizeMode = when (aspectRatio) {
            is AspectRatio.Fill -> AspectRatioFrameLayout.RESIZE_MODE_FILL
            is AspectRatio.FixedHeight -> AspectRatioFrameLayout.RESIZE_MODE_FIXED_HEIGHT
            is AspectRatio.FixedWidth -> AspectRatioFrameLayout.RESIZE_MODE_FIXED_WIDTH
        }
        playerView.resizeMode = resizeMode
        playerView.requestLayout()
        sharedPreferences.edit().putString("preferred_aspect_ratio", aspectRatio::class.java.simpleName).apply()
        Log.d("SizePlayer", "Аспектне співвідношення збережено як: ${aspectRatio::class.java.simpleName}")
    }

    /**
     * Maps a stored simple class name to its row label; any unrecognized string falls back to the
     * Fill label.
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
     * Accepts the Fill row label and the simple class names FixedHeight and FixedWidth. Anything
     * else resolves to Fill through the else branch, so a stored Fill still yields Fill, and
     * FixedWidth yields FixedWidth.
     */
    fun getAspectRatioForDisplayText(displayText: String): AspectRatio {
        Log.d("SizePlayer", "Перетворення рядка в аспектне співвідношення: $displayText")
        return when (displayText) {
            "Заповнення" -> AspectRatio.Fill
            "FixedHeight" -> AspectRatio.FixedHeight
            "FixedWidth" -> AspectRatio.FixedWidth
            else -> AspectRatio.Fill
        }
    }

    /**
     * Changes the background only; real focus is moved separately, by requestFocus or by whatever
     * handles unconsumed keys.
     */
    private fun setButtonFocus(button: ImageButton) {
        button.setBackgroundResource(R.drawable.background_button_active)
    }

    /**
     * The counterpart of setButtonFocus: it repaints with the translucent hover background and
     * leaves focus untouched.
     */
    private fun clearButtonFocus(button: ImageButton) {
        button.setBackgroundResource(R.drawable.background_button_hover_opacity)
    }

    /**
     * Removes the pending hide so it does not fire against this fragment's views after they are
     * gone.
     */
    override fun onDestroyView() {
        super.onDestroyView()
        inactivityHandler.removeCallbacks(inactivityRunnable)
    }

    private fun startInactivityTimer() {
        inactivityHandler.postDelayed(inactivityRunnable, inactivityTimeout)
    }

    /**
     * Removing before posting keeps at most one pending hide, so the 6 s countdown restarts from
     * the latest key instead of an earlier one.
     */
    private fun resetInactivityTimer() {
        inactivityHandler.removeCallbacks(inactivityRunnable)
        startInactivityTimer()
    }

    /**
     * Acts only while the current-program panel is open: it hides both of its containers and
     * repaints the left, right and settings buttons plain.
     */
    private fun hideUIElements() {
        if (currentProgramContainer.visibility == View.VISIBLE) {
            currentProgramContainer.visibility = View.GONE
            currentProgramInfoContainer.visibility = View.GONE
            clearButtonFocus(buttonRight)
            clearButtonFocus(buttonLeft)
            clearButtonFocus(buttonSettings)
        }
    }

    private fun resetNumericInput() {
        numericInput = ""
        numericInputTextView.visibility = View.GONE
    }

    /**
     * Only an expanded categories column is collapsed, followed 100 ms later by focus on the first
     * list row; when the column is already collapsed, nothing happens.
     */
    override fun onCategoryFiltered(category: String) {
        if (isCategorySize) {
            toggleCategorysSize()
            // Используем Handler для задержки вызова requestFocusForFirstItem
            Handler(Looper.getMainLooper()).postDelayed({
                adapter.requestFocusForFirstItem(buttonsContainer)
            }, 100) // Задержка в 100 мс
        }

    }

    /**
     * Through updateButtonVisibility and toggleCategoriesVisibility, this also flips
     * isCategoryVisible. Both start false and neither is changed elsewhere, so the list and the
     * categories column always show and hide together.
     */
    private fun toggleButtonsVisibility() {
        isButtonsVisible = !isButtonsVisible
        updateButtonVisibility()
    }

    private fun toggleEpgVisibility() {
        isEpgVisible = !isEpgVisible
        updateEpgVisibility()
    }

    /**
     * Hides a visible current-program panel on every call, whether the categories are opening or
     * closing.
     */
    private fun toggleCategoriesVisibility() {
        isCategoryVisible = !isCategoryVisible
        updateCategoriesVisibility()
        if (currentProgramContainer.visibility == View.VISIBLE) {
            currentProgramContainer.visibility = View.GONE
            currentProgramInfoContainer.visibility = View.GONE
        }
    }


    private fun toggleCategorysSize() {
        isCategorySize = !isCategorySize
        updateCategoriesSize()
    }


    private fun updateButtonVisibility() {
        val visibilityButton = if (isButtonsVisible) View.VISIBLE else View.GONE
        buttonsContainer.visibility = visibilityButton
        toggleCategoriesVisibility()
    }

    private fun updateCategoriesVisibility() {
        val visibilityCategories = if (isCategoryVisible) View.VISIBLE else View.GONE
        categoriesContainer.visibility = visibilityCategories
    }

    /**
     * Opening focuses the container first, then the posted block runs after the queued visibility
     * change to move focus to buttonMenu and paint it active.
     */
    private fun toggleCurrentProgramContainerVisibility() {
        if (currentProgramContainer.visibility == View.VISIBLE) {
            currentProgramContainer.visibility = View.GONE
            currentProgramInfoContainer.visibility = View.GONE
        } else {
            currentProgramContainer.visibility = View.VISIBLE
            currentProgramInfoContainer.visibility = View.VISIBLE
            // Встановлюємо фокус на currentProgramContainer та робимо кнопку buttonMenu активною
            currentProgramContainer.requestFocus()
            currentProgramContainer.post {
                buttonMenu.requestFocus()
                clearButtonFocus(buttonLeft)
                setButtonFocus(buttonMenu)
            }
        }
    }

    /**
     * The same schedule steps run on opening and on closing. If the adapter reports a focused
     * channel and buttonsContainer has a focused child, the row's btnShowSchedule is clicked, the
     * row is made active, and the program scroller is reset.
     */
    private fun updateEpgVisibility() {
        val visibilityEpg = if (isEpgVisible){
            View.VISIBLE
        } else {View.GONE}
        epgContainer.visibility = visibilityEpg
        hsvProgram.visibility = visibilityEpg
        // Отримати канал у фокусі
        val focusedChannelId = adapter.retrieveFocusedChannelId()
        if (focusedChannelId != null) {
            // Знайти ViewHolder сфокусованого елемента
            val focusedView = buttonsContainer.focusedChild
            if (focusedView != null) {
                // The cast requires every child of buttonsContainer to be a MyAdapter.ViewHolder;
                // any other holder type throws ClassCastException.
                val focusedViewHolder =
                    buttonsContainer.getChildViewHolder(focusedView) as MyAdapter.ViewHolder
                // Виконати дію на кнопці btnShowSchedule
                focusedViewHolder.btnShowSchedule.performClick()
                // Встановити активний елемент
                val position = focusedViewHolder.adapterPosition
                // adapterPosition is NO_POSITION while a row's place is not yet known, for example
                // during a pending adapter update; the active position then stays as it was.
                if (position != RecyclerView.NO_POSITION) {
                    adapter.updateActivePosition(position)

                }
                initializeHsvProgramStartState()
            }
        }
    }

    /**
     * Only the weight changes, so the width is a share of the parent LinearLayout's free space:
     * 0.23 expanded, 0.043 collapsed. Reassigning layoutParams triggers the relayout, and the cast
     * requires the parent to be a LinearLayout.
     */
    private fun updateCategoriesSize() {
        if (isCategorySize) {
            val params = categoriesContainer.layoutParams as LinearLayout.LayoutParams
            params.weight = 0.23f // Розгорнути
            categoriesContainer.layoutParams = params
            setTextVisibility(View.VISIBLE)
        } else {
            val params = categoriesContainer.layoutParams as LinearLayout.LayoutParams
            params.weight = 0.043f // Згорнути
            categoriesContainer.layoutParams = params
            setTextVisibility(View.GONE)
        }
    }

    /**
     * Returns true when the key is consumed. Several branches only repaint backgrounds, or do
     * nothing, and reach the final false, leaving the key to whatever handles unconsumed keys.
     * focusableViews lists the settings rows in the order DOWN walks them.
     */
    override fun onKeyDown(keyCode: Int, event: KeyEvent) : Boolean {
        // Створюємо список фокусованих елементів, що у вас є
        val focusableViews = listOf(turnBack, languageBlock, sizePlayerBlock, textLanguageBlock, supportButtonBlock)

        resetInactivityTimer() // Скидаємо таймер неактивності при кожному натисканні клавіші

        when (keyCode) {
            // Closes one layer per press, innermost first: an open settings sub-panel, then
            // settings itself; otherwise the EPG, the expanded categories column, the channel
            // list, and the current-program panel, with the exit dialog only when all are closed.
            // The key is always consumed.
            KeyEvent.KEYCODE_BACK, KeyEvent.KEYCODE_ESCAPE -> {
                // This checks the flag rather than settingsBlock's visibility, because a sub-panel
                // hides settingsBlock while settings is still logically open.
                if (isSettingsVisible) {
                    if (supportInfoBlock.visibility == View.VISIBLE) {
                        supportInfoBlock.visibility = View.GONE
                        settingsBlock.visibility = View.VISIBLE
                        supportButtonBlock.requestFocus()
                    } else if (languageTextSelectionBlock.visibility == View.VISIBLE) {
                        languageTextSelectionBlock.visibility = View.GONE
                        settingsBlock.visibility = View.VISIBLE
                        textLanguageBlock.requestFocus()
                    } else if (languageSelectionBlock.visibility == View.VISIBLE) {
                        languageSelectionBlock.visibility = View.GONE
                        settingsBlock.visibility = View.VISIBLE
                        languageBlock.requestFocus()
                    } else if (sizeSelectionBlock.visibility == View.VISIBLE) {
                        sizeSelectionBlock.visibility = View.GONE
                        settingsBlock.visibility = View.VISIBLE
                        sizePlayerBlock.requestFocus()
                    } else {
                        // Закрити settingsBlock
                        settingsBlock.visibility = View.GONE
                        emptyBlock.visibility = View.VISIBLE
                        isSettingsVisible = false
                        clearButtonFocus(buttonSettings)
                    }
                    return true
                } else if (!isSettingsVisible) {
                    // Прекрываем видимые фрагменты контейнеров
                    if (isButtonsVisible) {
                        if (isEpgVisible) {
                            // Прекрываем все уровни программы расписания
                            toggleEpgVisibility()
                            adapter.resetActivePosition()
                            adapter.requestFocusForActiveItem(buttonsContainer)
                        } else if (isCategorySize) {
                            // Скрыть список категорий
                            toggleCategorysSize()
                            adapter.requestFocusForActiveItem(buttonsContainer)
                        } else {
                            // Скрыть кнопки
                            toggleButtonsVisibility()
                        }
                    } else {
                        // toggleCurrentProgramContainerVisibility only runs here when the panel is
                        // visible, so it always hides it.
                        if (currentProgramContainer.visibility == View.VISIBLE) {
                            // Скрыть currentProgramContainer
                            toggleCurrentProgramContainerVisibility()
                            clearButtonFocus(buttonMenu)
                            clearButtonFocus(buttonRight)
                            clearButtonFocus(buttonLeft)
                            clearButtonFocus(buttonSettings)
                        } else {
                            // Показать диалоговое окно выхода, если контейнеры скрыты
                            showExitConfirmationDialog()
                        }
                    }
                }
                return true
            }

            KeyEvent.KEYCODE_1, KeyEvent.KEYCODE_2, KeyEvent.KEYCODE_3, KeyEvent.KEYCODE_4, KeyEvent.KEYCODE_5,
            KeyEvent.KEYCODE_6, KeyEvent.KEYCODE_7, KeyEvent.KEYCODE_8, KeyEvent.KEYCODE_9, KeyEvent.KEYCODE_0 -> {
                // Обработка цифровых кнопок
                val digit = (keyCode - KeyEvent.KEYCODE_0).toString()
                // Key codes 0 to 9 are consecutive, so subtracting KEYCODE_0 gives the digit,
                // which is appended as text.
                numericInput += digit
                numericInputTextView.text = numericInput
                numericInputTextView.visibility = View.VISIBLE
                // Each digit cancels the pending jump and restarts the 2 s wait. Pressing 1 and
                // then 2 within 2 s plays index 11.
                numericInputHandler.removeCallbacksAndMessages(null)
                numericInputHandler.postDelayed({
                    // Уменьшение введенного номера на 1
                    val index = numericInput.toIntOrNull()?.minus(1)
                    // toIntOrNull returns null once the digits exceed the Int range, and then
                    // nothing plays. Input 0 produces index -1, which is passed on unchanged; the
                    // input is cleared either way.
                    if (index != null) {
                        playerManager.playChannelByIndex(index)
                    }
                    resetNumericInput()
                }, numericInputTimeout)
                return true // Повертаємо true, щоб позначити, що клавіша оброблена
            }

            // With settings open, UP moves one row backward through the ring and wraps from
            // turnBack to supportButtonBlock. If no row has focus, nothing moves, but the key is
            // still consumed.
            KeyEvent.KEYCODE_DPAD_UP, KeyEvent.KEYCODE_CHANNEL_UP -> {
                if (settingsBlock.visibility == View.VISIBLE) {
                    // Ваш код обработки для settingsBlock с использованием when
                    when {
                        turnBack.hasFocus() -> {
                            turnBack.clearFocus()
                            supportButtonBlock.requestFocus()
                            updateBackgrounds(supportButtonBlock, focusableViews)
                        }
                        languageBlock.hasFocus() -> {
                            languageBlock.clearFocus()
                            turnBack.requestFocus()
                            updateBackgrounds(turnBack, focusableViews)
                        }
                        supportButtonBlock.hasFocus() -> {
                            supportButtonBlock.clearFocus()
                            textLanguageBlock.requestFocus()
                            updateBackgrounds(textLanguageBlock, focusableViews)
                        }
                        textLanguageBlock.hasFocus() -> {
                            textLanguageBlock.clearFocus()
                            sizePlayerBlock.requestFocus()
                            updateBackgrounds(sizePlayerBlock, focusableViews)
                        }
                        sizePlayerBlock.hasFocus() -> {
                            sizePlayerBlock.clearFocus()
                            languageBlock.requestFocus()
                            updateBackgrounds(languageBlock, focusableViews)
                        }
                    }
                    return true
                } else if (!isSettingsVisible){
                    if (currentProgramContainer.visibility == View.GONE){
                        if (!isButtonsVisible) {
                            playerManager.playNextChannel()
                            return true // Позначаємо, що подія оброблена
                        } else {
                            if (isEpgVisible) {
                                val lastIndex = entries.indexOfFirst { it.link == currentActiveUrl }
                                if (lastIndex == entries.size - 1) {
                                    return true
                                }
                                playerManager.playNextChannel()
                                return true // Позначаємо, що подія оброблена
                            }
                            // Переверяем не развернут ли headerCategory
                            if (!isCategorySize) {
                                // Переходить на предыдущий элемент в buttonsContainer
                                adapter.focusPreviousItem(buttonsContainer)
                                return true // Позначаємо, що подія оброблена
                            } else {
                                adapter.requestFocusForCategoryItem(categoriesContainer)
                                return true // Позначаємо, що подія оброблена
                            }
                        }
                    } else {
                        clearButtonFocus(buttonRight)
                        clearButtonFocus(buttonLeft)
                        clearButtonFocus(buttonSettings)
                        setButtonFocus(buttonMenu)
                        buttonMenu.requestFocus()
                    }
                }
            }

            // This mirrors UP: the settings ring moves forward and wraps from supportButtonBlock
            // to turnBack. Outside settings, with nothing open, DOWN plays the previous channel.
            KeyEvent.KEYCODE_DPAD_DOWN, KeyEvent.KEYCODE_CHANNEL_DOWN -> {

                if (settingsBlock.visibility == View.VISIBLE) {
                    when {
                        languageBlock.hasFocus() -> {
                            languageBlock.clearFocus()
                            sizePlayerBlock.requestFocus()
                            updateBackgrounds(sizePlayerBlock, focusableViews)
                        }
                        sizePlayerBlock.hasFocus() -> {
                            sizePlayerBlock.clearFocus()
                            textLanguageBlock.requestFocus()
                            updateBackgrounds(textLanguageBlock, focusableViews)
                        }
                        textLanguageBlock.hasFocus() -> {
                            textLanguageBlock.clearFocus()
                            supportButtonBlock.requestFocus()
                            updateBackgrounds(supportButtonBlock, focusableViews)
                        }
                        supportButtonBlock.hasFocus() -> {
                            supportButtonBlock.clearFocus()
                            turnBack.requestFocus()
                            updateBackgrounds(turnBack, focusableViews)
                        }
                        turnBack.hasFocus() -> {
                            turnBack.clearFocus()
                            languageBlock.requestFocus()
                            updateBackgrounds(languageBlock, focusableViews)
                        }
                    }
                    return true
                } else if (!isSettingsVisible){
                    if (currentProgramContainer.visibility == View.GONE){
                        if (!isButtonsVisible){
                            playerManager.playPreviousChannel()
                            return true // Позначаємо, що подія оброблена
                        } else {
                            if (isEpgVisible) {
                                // Добавляем проверку для выхода за нижнюю границу
                                val lastIndex = entries.indexOfFirst { it.link == currentActiveUrl }
                                // indexOfFirst gives -1 when no entry has the active link. If the
                                // active channel is last of 5 (index 4 = size - 1), the key is
                                // consumed without switching; with an empty list both sides are
                                // -1, so the same happens.
                                if (lastIndex == entries.size - 1) {
                                    return true
                                }
                                playerManager.playNextChannel()
                                return true // Позначаємо, що подія оброблена
                            } else {
                                // Переверяем не развернут ли headerCategory
                                if (!isCategorySize) {
                                    // Переходить на следущий элемент в buttonsContainer
                                    adapter.focusNextItem(buttonsContainer)
                                    return true // Позначаємо, що подія оброблена
                                } else {
                                    adapter.requestFocusForCategoryItem(categoriesContainer)
                                    return true // Позначаємо, що подія оброблена
                                }
                            }
                        }
                    } else if (buttonMenu.hasFocus()) {
                        // Only from buttonMenu does DOWN move focus and highlight, to buttonLeft;
                        // from any other panel button the key falls through unconsumed.
                        clearButtonFocus(buttonMenu)
                        setButtonFocus(buttonLeft)
                        buttonLeft.requestFocus()
                    }
                }
            }

            // With the panel hidden, LEFT opens a closed list and focuses its active item. With
            // the list open and EPG closed, it expands the categories column. With EPG open, it
            // closes EPG and restores list focus.
            KeyEvent.KEYCODE_DPAD_LEFT -> {
                if (currentProgramContainer.visibility == View.GONE) {
                    if (!isButtonsVisible){
                        // Переверяем не показан ли buttonsContainer
                        toggleButtonsVisibility()
                        adapter.requestFocusForActiveItem(buttonsContainer)
                        return true // Позначаємо, що подія оброблена
                    } else if (!isEpgVisible){
                        // Переверяем не развернут ли headerCategory
                        if (!isCategorySize) {
                            // Разворачиваем
                            toggleCategorysSize()
                            categoriesContainer.requestFocus()
                            return true
                        } else {
                            // Already expanded, so the key is left unconsumed for default handling
                            // inside the categories column.
                            return false
                        }
                    } else { // Переверяем не открыт ли headerEPGProgram
                        // Если открыто, то схлопываем
                        toggleEpgVisibility()
                        // Восстанавливаем фокус на элементе в buttonsContainer
                        adapter.restoreFocusOnItem(buttonsContainer)
                        adapter.resetActivePosition()
                        return true // Позначаємо, що подія оброблена
                    }
                } else {
                    // Repaints only while focus is within currentProgramContainer: from right the
                    // highlight moves to left, and from any other button settings is cleared and
                    // right is painted. Only from buttonLeft is focus set directly, on buttonMenu.
                    if (currentProgramContainer.hasFocus()){
                        if (buttonLeft.hasFocus()) {
                            buttonMenu.requestFocus()
                            clearButtonFocus(buttonLeft)
                            setButtonFocus(buttonMenu)
                            return false
                        } else if (buttonRight.hasFocus()){
                            clearButtonFocus(buttonRight)
                            setButtonFocus(buttonLeft)
                        } else {
                            clearButtonFocus(buttonSettings)
                            setButtonFocus(buttonRight)
                        }
                    }
                }
            }

            // With the panel hidden and the list open, RIGHT collapses an expanded categories
            // column back to the active list item. If the column is already collapsed and the list
            // has focus, it opens EPG and focuses it.
            KeyEvent.KEYCODE_DPAD_RIGHT -> {
                if (currentProgramContainer.visibility == View.GONE){
                    if (isButtonsVisible) {
                        if (isCategorySize) {
                            // Скрываем categoriesContainer
                            toggleCategorysSize()
                            // Свяжем фокус с активным элементом в buttonsContainer
                            adapter.requestFocusForActiveItem(buttonsContainer)
                            return true
                        } else if (!isEpgVisible) {
                            // Если мы не в правом списке отображения, переводим фокус
                            if (buttonsContainer.hasFocus()) {
                                toggleEpgVisibility()
                                focusedHsv()
                                return true
                            }
                        }
                    }
                    // Reached only with the column collapsed. Focus that is still in the
                    // categories column returns to the active list item, while the key is reported
                    // unconsumed.
                    if (isButtonsVisible && !isCategorySize) {
                        if (categoriesContainer.hasFocus()) {
                            // Если categoriesContainer в фокусе, свяжем правый фокус с buttonsContainer
                            adapter.requestFocusForActiveItem(buttonsContainer)
                        }
                    }
                    return false
                } else {
                    // Two separate checks: from buttonLeft the highlight moves to right, and from
                    // buttonRight it moves to settings. Focus itself is not moved here, and the
                    // key falls through unconsumed.
                    if (currentProgramInfoContainer.hasFocus()){
                        clearButtonFocus(buttonMenu)
                        setButtonFocus(buttonLeft)
                        return false
                    } else if (buttonLeft.hasFocus()) {
                        clearButtonFocus(buttonLeft)
                        setButtonFocus(buttonRight)
                    }
                    if (buttonRight.hasFocus()){
                        clearButtonFocus(buttonRight)
                        setButtonFocus(buttonSettings)
                    }
                }
            }

            // CENTER only opens the panel; when the panel is already open, the key is still
            // consumed.
            KeyEvent.KEYCODE_DPAD_CENTER -> {
                if (currentProgramContainer.visibility == View.GONE) {
                    toggleCurrentProgramContainerVisibility()
                }
                return true
            }

            // categoriesContainer is visible exactly when the list is, so MENU only opens the list
            // and is ignored while it is open; BACK closes the list instead.
            KeyEvent.KEYCODE_MENU -> {
                if (categoriesContainer.visibility == View.GONE) {
                    Log.d("MenuKlik", "клік на меню")
                    clearButtonFocus(buttonRight)
                    clearButtonFocus(buttonLeft)
                    clearButtonFocus(buttonSettings)
                    toggleButtonsVisibility() // Переключаємо видимість кнопок
                    // Встановити фокус на останню активну кнопку
                    buttonsContainer.postDelayed({
                        adapter.requestFocusForActiveItem(buttonsContainer)
                    }, 100) // Затримка в 100 мс
                    return true // Позначаємо, що подія оброблена
                }
                return false // Позначаємо, що подія не оброблена
            }
        }

        return false // Повертаємо false, якщо подія не була оброблена
    }

    /**
     * Paints exactly one row active and every other row plain; a focusedView that is not in
     * allViews leaves every row plain.
     */
    private fun updateBackgrounds(focusedView: View, allViews: List<View>) {
        allViews.forEach { view ->
            if (view == focusedView) {
                view.background = ContextCompat.getDrawable(requireContext(), R.drawable.background_button_active)
            } else {
                view.background = ContextCompat.getDrawable(requireContext(), R.drawable.background_button)
            }
        }
    }

    /**
     * Choosing Так finishes the host activity, and choosing Ні just dismisses the dialog.
     */
    private fun showExitConfirmationDialog() {
        val builder = AlertDialog.Builder(requireContext())
        builder.setTitle("Підтвердження виходу")
        builder.setMessage("Ви дійсно бажаєте вийти?")
        builder.setPositiveButton("Так") { _, _ ->
            requireActivity().finish()
        }
        builder.setNegativeButton("Ні") { dialog, _ ->
            dialog.dismiss()
        }
        val dialog = builder.create()
        // getButton returns a button only once the dialog has been created, which is why the
        // initial focus on Ні is set in the show listener.
        dialog.setOnShowListener {
            val window = dialog.window
            window?.setBackgroundDrawableResource(R.drawable.background_button_gray)

            val negativeButton = dialog.getButton(AlertDialog.BUTTON_NEGATIVE)
            negativeButton?.requestFocus()
        }
        dialog.show()
    }

    /**
     * Focus is requested only when both epgContainer and hsvProgram are visible, and the logged
     * result shows whether the request succeeded.
     */
    private fun focusedHsv() {
        // Встановити фокус на epgContainer, якщо він видимий
        if (epgContainer.visibility == View.VISIBLE && hsvProgram.visibility == View.VISIBLE) {
            val result = epgContainer.requestFocus()
            Log.d("FocusRequest", "EPG Container focus request result: $result")
        }
    }


    /**
     * Inflated without attaching, since the fragment manager adds the view to the container
     * itself.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_large_screen, container, false)
    }

    /**
     * The non-null default covers a missing key. The stored simple class name goes through
     * getAspectRatioForDisplayText, which resolves FixedHeight and FixedWidth by name and
     * everything else to Fill.
     */
    private fun applySavedAspectRatio() {
        val savedAspectRatio = sharedPreferences.getString("preferred_aspect_ratio", AspectRatio.Fill::class.java.simpleName)!!
        val aspectRatio = getAspectRatioForDisplayText(savedAspectRatio)
        applyAspectRatio(aspectRatio)
    }

    /**
     * invalidate schedules a redraw and requestLayout a new measure pass, so the new resize mode
     * takes effect.
     */
    private fun updatePlayerView() {
        playerView.invalidate()
        playerView.requestLayout()
    }

    /**
     * Re-applies the stored ratio each time the fragment resumes; on first start this repeats what
     * onViewCreated already applied, with the same value.
     */
    override fun onResume() {
        super.onResume()
        applySavedAspectRatio()
        Log.d("SizePlayer", "Аспектне співвідношення застосовано при відновленні фрагменту")
    }

}
