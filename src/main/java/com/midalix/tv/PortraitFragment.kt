/*
 * Runs the portrait screen of a video player: a tab strip that switches between categories,
 * channel buttons and a programme guide; a bottom bar that opens a settings panel and its
 * sub-panels; and a PlayerView whose resize mode and audio language come from stored preferences.
 * onViewCreated binds every view and installs all listeners, so every other method relies on the
 * lateinit fields it assigns. Language, aspect-ratio and active-tab choices are written to the
 * "AppPreferences" store and read back in onViewCreated and onResume. A main-thread Handler hides
 * the programme overlay after a period without taps on the player, and onDestroyView cancels it.
 */
package com.midalix.tv

import android.content.Context
import android.content.SharedPreferences
import android.graphics.Color
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.VibrationEffect
import android.os.Vibrator
import android.util.Log
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.RelativeLayout
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast

import androidx.media3.ui.AspectRatioFrameLayout
import androidx.media3.ui.PlayerView
import androidx.recyclerview.widget.RecyclerView

/**
 * Extends BaseFragment, from which it uses playerManager, entriesViewModel, setTextVisibility,
 * initializeHsvProgramStartState and filterDataByCategory, and whose onChannelClick and
 * onCategorySelected callbacks it overrides to switch tabs here.
 */
class PortraitFragment : BaseFragment() {

    private lateinit var categoriesContainer: ScrollView
    private lateinit var buttonsContainer: RecyclerView
    private lateinit var buttonChannels: Button
    private lateinit var buttonEpg: Button
    private lateinit var epgContainer: ScrollView
    private lateinit var buttonCategories: Button // Кнопка "Категорії"
    private lateinit var playerView: PlayerView
    /**
     * Shown and hidden together with currentProgramInfoContainer, both by taps on the player and
     * by the inactivity timer.
     */
    private lateinit var currentProgramContainer: View
    private lateinit var currentProgramInfoContainer: View
    /**
     * Main settings panel; while one of its sub-panels (support, language, text language, size) is
     * open, this panel is hidden, and it comes back when that sub-panel closes.
     */
    private lateinit var settingsBlock: LinearLayout
    /**
     * Hidden alongside settingsBlock by toggleBlockVisibility and hideBlocks.
     */
    private lateinit var savedProgramsBlock: LinearLayout
    private lateinit var supportInfoBlock: LinearLayout
    private lateinit var supportButton: TextView
    private lateinit var supportButtonExit: LinearLayout
    /**
     * Label for the channels tab. onCategorySelected replaces it, and it is put back whenever the
     * channels tab is opened. For example, after picking "Спорт" and then visiting categories,
     * which relabels the tab "Канали", the channels tab reads "Спорт" again.
     */
    private var lastCategoryTitle: String = "Канали"
    private lateinit var languageButtonExit: LinearLayout

    private lateinit var languageButtonTextExit: LinearLayout
    private lateinit var languageTextButton: TextView
    private lateinit var languageTextSelectionBlock: LinearLayout
    private lateinit var sizeListView: ListView


    private lateinit var sizeButtonExit: LinearLayout
    private lateinit var sizeSelectionBlock: LinearLayout
    private lateinit var sizeButton: TextView
    /**
     * Tab that is currently highlighted. It is set by setActiveButton and directly by the guide
     * handlers, and reset to the plain background by onCategorySelected before the channels tab is
     * highlighted.
     */
    private var activeButton: Button? = null
    private lateinit var buttonLeft: ImageButton
    private lateinit var buttonRight: ImageButton
    private lateinit var buttonMenu: ImageButton
    private lateinit var textLeft: TextView
    private lateinit var textRight: TextView
    private lateinit var textMenu: TextView
    private lateinit var languageSelectionBlock: LinearLayout
    private lateinit var languageListView: ListView
    private lateinit var aspectRatioListView: ListView
    /**
     * Public and lateinit, assigned in onViewCreated, so reading it earlier throws
     * UninitializedPropertyAccessException. Holds preferred_language, preferred_aspect_ratio and
     * active_button_id.
     */
    lateinit var sharedPreferences: SharedPreferences
    private lateinit var languageButton: TextView
    private lateinit var playerContainer: RelativeLayout
    /**
     * Last icon and text pair passed to setActiveIcon. They are only recorded here; the reset in
     * setActiveIcon works from the fixed fields instead.
     */
    private var activeIcon: ImageButton? = null
    private var activeText: TextView? = null
    /**
     * Bound to the main looper so the posted runnable can change view visibility directly.
     */
    private var inactivityHandler: Handler = Handler(Looper.getMainLooper())
    /**
     * Milliseconds without a tap on the player before hideUIElements runs.
     */
    private val inactivityTimeout: Long = 5000 // 5 секунд
    /**
     * Created in onViewCreated. onDestroyView removes it from the handler, which requires it to be
     * initialised by then.
     */
    private lateinit var inactivityRunnable: Runnable


    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        return inflater.inflate(R.layout.fragment_portrait, container, false)

    }

    /**
     * Switches to the programme-guide tab for the given channel: shows epgContainer, hides the
     * other two containers and puts the channel name on the guide tab. The guide tab's own click
     * handler also calls it after requesting the EPG data.
     */
    override fun onChannelClick(channelId: String, channelName: String) {
        Log.d("PortraitFragment", "Клік на канал з ID: $channelId та назвою: $channelName")
        epgContainer.visibility = View.VISIBLE
        categoriesContainer.visibility = View.GONE
        buttonsContainer.visibility = View.GONE

        // Змінюємо кнопку epg на відображення назви каналу
        buttonEpg.text = channelName

        // Виділяємо кнопку epg та знімаємо виділення з інших кнопок
        setActiveButton(buttonEpg)
        activeButton = buttonEpg

        // Змінюємо фон кнопки для відображення вибраного стану
        buttonEpg.setBackgroundResource(R.drawable.rounded_background_button)
        // setActiveButton resets only the channels and guide tabs, so the categories tab's
        // background is cleared here by hand.
        buttonCategories.setBackgroundResource(R.drawable.rounded_background)
        buttonChannels.setBackgroundResource(R.drawable.rounded_background)
    }

    /**
     * Binds views and wires every listener. Order matters wherever a helper reads a field; for
     * example, applySavedAspectRatio needs playerView and sharedPreferences assigned first.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        languageSelectionBlock = view.findViewById(R.id.language_selection_block)
        languageListView = view.findViewById(R.id.language_list_view)
        sharedPreferences =
            requireContext().getSharedPreferences("AppPreferences", Context.MODE_PRIVATE)

        // The two arrays are parallel: row i shows displayLanguages[i] and stores languages[i].
        val languages = arrayOf("uk", "en", "ru")
        val displayLanguages = arrayOf("Українська", "Англійська", "Російська")
        val adapter = LanguageAdapter(displayLanguages, this, languages, requireContext())
        languageListView.adapter = adapter

        // Встановити обрану мову з SharedPreferences
        val savedLanguage = sharedPreferences.getString("preferred_language", "uk")
        // For example, a stored "en" gives position 1 and checks "Англійська". A code not in the
        // array gives -1, and no row is checked.
        val checkedPosition = languages.indexOf(savedLanguage)
        if (checkedPosition != -1) {
            languageListView.setItemChecked(checkedPosition, true)
        }

        // Обробка вибору мови
        languageListView.setOnItemClickListener { _, _, position, _ ->
            val selectedLanguage = languages[position]
            // The choice is saved first and then pushed to the player, so the audio track for the
            // current stream is re-selected at once. notifyDataSetChanged then redraws the rows so
            // the adapter can reflect the new choice.
            sharedPreferences.edit().putString("preferred_language", selectedLanguage).apply()
            playerManager.setPreferredLanguage(selectedLanguage)
            playerManager.applyPreferredAudioTrack()
            adapter.notifyDataSetChanged() // Оновити адаптер
        }

        // Ініціалізація Vibrator
        val vibrator = requireContext().getSystemService(Context.VIBRATOR_SERVICE) as Vibrator

        // Ініціалізація елементів інтерфейсу
        categoriesContainer = view.findViewById(R.id.categories_container)
        buttonsContainer =
            view.findViewById(R.id.buttons_container)
        buttonChannels = view.findViewById(R.id.button2)
        buttonEpg = view.findViewById(R.id.button3)
        epgContainer = view.findViewById(R.id.epg_container)
        buttonCategories = view.findViewById(R.id.button1)
        playerView = view.findViewById(R.id.player_view)
        currentProgramContainer = view.findViewById(R.id.current_program_container)
        currentProgramInfoContainer = view.findViewById(R.id.current_program_info_container)
        settingsBlock = view.findViewById(R.id.settings_block)
        savedProgramsBlock = view.findViewById(R.id.saved_programs_block)
        supportButton = view.findViewById(R.id.support_button)
        supportButtonExit = view.findViewById(R.id.support_button_exit)

        languageButtonExit = view.findViewById(R.id.language_button_exit)
        languageButton = view.findViewById(R.id.language_button)
        languageSelectionBlock = view.findViewById(R.id.language_selection_block)

        languageButtonTextExit = view.findViewById(R.id.text_language_button_exit)
        languageTextButton = view.findViewById(R.id.language_text_button)
        languageTextSelectionBlock = view.findViewById(R.id.language_text_selection_block)


        sizeButtonExit = view.findViewById(R.id.size_button_exit)
        sizeButton = view.findViewById(R.id.size_player_button) // Инициализация sizeButton
        sizeSelectionBlock = view.findViewById(R.id.size_selection_block) // Инициализация блока вариантов
        sizeListView = view.findViewById(R.id.size_list_view)
        playerContainer = view.findViewById(R.id.player_container)
        languageListView = view.findViewById(R.id.language_list_view)
        aspectRatioListView = view.findViewById(R.id.aspect_ratio_list_view)
        sharedPreferences =
            requireContext().getSharedPreferences("AppPreferences", Context.MODE_PRIVATE)


        // Адаптер для выбора аспектного соотношения
        val aspectRatioAdapter =
            AspectRatioAdapter(aspectRatios.map { it.first }, this, requireContext())
        // The adapter receives only the display labels, so a list position is also an index into
        // aspectRatios.
        aspectRatioListView.adapter = aspectRatioAdapter

        // Загрузка сохраненного аспектного соотношения
        val savedAspectRatio = sharedPreferences.getString("preferred_aspect_ratio", "Fill")
        // The stored value is a class simple name, which is turned into a label to find its row.
        // For example, "FixedHeight" becomes "По висоті", at position 1. Any unknown string maps
        // to "Заповнення", row 0.
        val savedAspectRatioName = getDisplayTextForAspectRatio(savedAspectRatio ?: "Fill")
        val savedPosition = aspectRatios.indexOfFirst { it.first == savedAspectRatioName }
        if (savedPosition != -1) {
            aspectRatioListView.setItemChecked(savedPosition, true)
        }

        // Применение сохраненного аспектного соотношения
        applySavedAspectRatio()

        // Обработка нажатий на варианты аспектного соотношения
        aspectRatioListView.setOnItemClickListener { _, _, position, _ ->
            val newAspectRatio = aspectRatios[position].second
            applyAspectRatio(newAspectRatio)
            sharedPreferences.edit().putString(
                "preferred_aspect_ratio",
                newAspectRatio.javaClass.simpleName
            ).apply()
            aspectRatioAdapter.notifyDataSetChanged()
            Log.d(
                "SizePlayer",
                "Аспектне співвідношення змінено на: ${newAspectRatio.javaClass.simpleName}"
            )
        }


        // Обработка нажатия на кнопку sizeButton
        sizeButton.setOnClickListener {
            if (sizeSelectionBlock.visibility == View.GONE) {
                sizeSelectionBlock.visibility = View.VISIBLE
                settingsBlock.visibility = View.GONE
            } else {
                sizeSelectionBlock.visibility = View.GONE
                settingsBlock.visibility = View.VISIBLE
            }
        }

        // Обработка нажатия на кнопку sizeButtonExit
        sizeButtonExit.setOnClickListener {
            if (sizeSelectionBlock.visibility == View.VISIBLE) {
                sizeSelectionBlock.visibility = View.GONE
                settingsBlock.visibility = View.VISIBLE
            }
        }
        supportInfoBlock = view.findViewById(R.id.support_info_block)

        buttonLeft = view.findViewById(R.id.button_left)
        buttonRight = view.findViewById(R.id.button_right)
        buttonMenu = view.findViewById(R.id.button_menu)

        // Инициализация TextView
        textLeft = view.findViewById(R.id.text_left)
        textRight = view.findViewById(R.id.text_right)
        textMenu = view.findViewById(R.id.text_menu)

        // Fires once per post; only the player touch handler posts it again, through
        // resetInactivityTimer.
        inactivityRunnable = Runnable {
            hideUIElements()
        }
        startInactivityTimer()

        // Runs 300 ms later on the main thread, rather than immediately inside onViewCreated.
        Handler(Looper.getMainLooper()).postDelayed({
            setTextVisibility(View.VISIBLE)
        }, 300)


        // ACTION_DOWN must return true: a view that does not consume the down event is not sent
        // the rest of the gesture, so ACTION_UP would never reach this listener.
        playerView.setOnTouchListener { _, event ->

            when (event.action) {
                // Обработчик события MotionEvent.ACTION_DOWN (нажатие)
                MotionEvent.ACTION_DOWN -> {
                    // Ничего не делаем при нажатии
                    true
                }

                // Обработчик события MotionEvent.ACTION_UP (отпускание)
                MotionEvent.ACTION_UP -> {
                    // Each tap restarts the countdown, then toggles both overlay containers
                    // together so they always share one visibility.
                    resetInactivityTimer()
                    if (currentProgramContainer.visibility == View.GONE) {
                        currentProgramContainer.visibility = View.VISIBLE
                        currentProgramInfoContainer.visibility = View.VISIBLE
                    } else {
                        currentProgramContainer.visibility = View.GONE
                        currentProgramInfoContainer.visibility = View.GONE
                    }
                    true
                }

                else -> false
            }
        }

        // Переключение видимости для вкладки "Категорії"
        buttonCategories.setOnClickListener {
            // Categories tab: shows categoriesContainer and hides the channel buttons and the
            // guide.
            categoriesContainer.visibility = View.VISIBLE
            buttonsContainer.visibility = View.GONE
            epgContainer.visibility = View.GONE
            setActiveButton(buttonCategories)

            // Изменяем фон
            buttonCategories.setBackgroundResource(R.drawable.rounded_background_button)
            buttonChannels.setBackgroundResource(R.drawable.rounded_background)
            buttonEpg.setBackgroundResource(R.drawable.rounded_background)
            // Both tab labels go back to their defaults. lastCategoryTitle is kept for the next
            // visit to the channels tab.
            buttonEpg.text = "Програма"
            buttonChannels.text = "Канали"
            // The buttons are built when the channels arrive, after the labels were shown at start.
            setTextVisibility(View.VISIBLE)
            initializeHsvProgramStartState()
        }

        // Переключение видимости для вкладки "Канали"
        buttonChannels.setOnClickListener {
            // Channels tab: shows the channel buttons, with the label restored from
            // lastCategoryTitle.
            buttonsContainer.visibility = View.VISIBLE
            categoriesContainer.visibility = View.GONE
            epgContainer.visibility = View.GONE
            setActiveButton(buttonChannels)

            // Изменяем фон
            buttonChannels.setBackgroundResource(R.drawable.rounded_background_button)
            buttonCategories.setBackgroundResource(R.drawable.rounded_background)
            buttonEpg.setBackgroundResource(R.drawable.rounded_background)
            buttonEpg.text = "Програма"
            buttonChannels.text = lastCategoryTitle
            initializeHsvProgramStartState()

        }

        buttonEpg.setOnClickListener {

            // Guide tab: the channel is derived from the last played URL that playerManager
            // stored. When both an id and a name are found, the guide data is requested through
            // entriesViewModel before onChannelClick switches the view.
            val lastPlayedUrl = playerManager.getLastPlayedVideoUrl(requireContext())
            if (lastPlayedUrl != null) {
                val channelId = playerManager.getCurrentChannelIdByUrl(lastPlayedUrl)
                val channelName = playerManager.getCurrentChannelNameByUrl(lastPlayedUrl)
                if (channelId != null && channelName != null) {
                    Log.d("ChannelInfo", "ID: $channelId, Name: $channelName")
                    entriesViewModel.fetchEPGData(channelId)
                    onChannelClick(channelId, channelName)
                } else {
                    Toast.makeText(
                        context,
                        "Канал не обрано або інформація відсутня",
                        Toast.LENGTH_SHORT
                    ).show()
                    val ID = "20"
                    val Name = "невідомий"
                    entriesViewModel.fetchEPGData(ID)
                    onChannelClick(ID, Name)
                }
            } else {
                // With no stored URL, only a toast is shown. The lines after it still switch to
                // the guide container, but setActiveButton is not called on this path, so
                // active_button_id keeps its old value.
                Toast.makeText(context, "lastPlayedUrl є `null`", Toast.LENGTH_SHORT).show()
            }
            epgContainer.visibility = View.VISIBLE
            categoriesContainer.visibility = View.GONE
            buttonsContainer.visibility = View.GONE
            activeButton = buttonEpg

            // Изменяем фон
            buttonEpg.setBackgroundResource(R.drawable.rounded_background_button)
            buttonCategories.setBackgroundResource(R.drawable.rounded_background)
            buttonChannels.setBackgroundResource(R.drawable.rounded_background)
            // The guide tab shows the channel name, so the channels tab falls back to its default
            // label; lastCategoryTitle is not changed.
            buttonChannels.text = "Канали"
        }
        // The channels tab starts highlighted, and this call also stores its id under
        // active_button_id.
        setActiveButton(buttonChannels)

        // Обработчик нажатия на кнопку меню (button_menu)
        view.findViewById<View>(R.id.button_menu).setOnClickListener {

            Log.d("PortraitFragment", "button_menu clicked")
            // Menu: highlights the settings icon and opens the settings block.
            // toggleBlockVisibility only opens blocks, so a second tap leaves the panel open.
            setActiveIcon(buttonMenu, textMenu, R.drawable.ic_settings_mob_active)
            toggleBlockVisibility(settingsBlock)

            // A 10 ms haptic tick. From API 26 (O) it goes through VibrationEffect; below that,
            // the duration-only overload is used.
            if (vibrator.hasVibrator()) {
                // Определяем длину вибрации
                val vibrationDuration = 10L // Длина вибрации в миллисекундах

                // Проверяем, поддерживает ли устройство VibrationEffect (API 26 и выше)
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    // Создаем эффект вибрации
                    val effect =
                        VibrationEffect.createOneShot(
                            vibrationDuration,
                            VibrationEffect.DEFAULT_AMPLITUDE
                        )
                    vibrator.vibrate(effect)
                } else {
                    // Для устройств с API ниже 26 используем устаревший метод
                    vibrator.vibrate(vibrationDuration)
                }
            }
        }

        // Обработчик нажатия на кнопку button_right
        view.findViewById<View>(R.id.button_right).setOnClickListener {
            // The right button only shows a toast.
            Toast.makeText(context, "Функціонал скоро буде доступним.", Toast.LENGTH_SHORT).show()
        }

        // Обработчик нажатия на кнопку button_left
        view.findViewById<View>(R.id.button_left).setOnClickListener {
            Log.d("PortraitFragment", "button_left clicked")
            // Left button: highlights its icon, closes settings and saved programmes, then closes
            // at most one open sub-panel. The else-if chain stops at the first visible panel,
            // checked in the order support, language, size, text language.
            setActiveIcon(buttonLeft, textLeft, R.drawable.smart_display_24px_active)
            hideBlocks()

            if (supportInfoBlock.visibility == View.VISIBLE) {
                supportInfoBlock.visibility = View.GONE
            } else if (languageSelectionBlock.visibility == View.VISIBLE) {
                languageSelectionBlock.visibility = View.GONE
            } else if (sizeSelectionBlock.visibility == View.VISIBLE) {
                sizeSelectionBlock.visibility = View.GONE
            } else if (languageTextSelectionBlock.visibility == View.VISIBLE) {
                languageTextSelectionBlock.visibility = View.GONE
            }
            // Same 10 ms tick as the menu button.
            if (vibrator.hasVibrator()) {
                // Определяем длину вибрации
                val vibrationDuration = 10L // Длина вибрации в миллисекундах

                // Проверяем, поддерживает ли устройство VibrationEffect (API 26 и выше)
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    // Создаем эффект вибрации
                    val effect =
                        VibrationEffect.createOneShot(
                            vibrationDuration,
                            VibrationEffect.DEFAULT_AMPLITUDE
                        )
                    vibrator.vibrate(effect)
                } else {
                    // Для устройств с API ниже 26 используем устаревший метод
                    vibrator.vibrate(vibrationDuration)
                }
            }
        }


        // Установка начального активного элемента
        setActiveIcon(buttonLeft, textLeft, R.drawable.smart_display_24px_active)
        // Start state: the left icon is active. The right icon and its text are set to grey here
        // because setActiveIcon never resets them.
        buttonRight.setImageResource(R.drawable.subscriptions_24px_inactive)
        textRight.setTextColor(resources.getColor(R.color.white_grey))

        // Обработка нажатия на support_button
        supportButton.setOnClickListener {
            Log.d("PortraitFragment", "support_button clicked")
            // Each sub-panel button swaps its panel with settingsBlock: opening the panel hides
            // settings, and closing it shows settings again.
            if (supportInfoBlock.visibility == View.GONE) {
                supportInfoBlock.visibility = View.VISIBLE
                settingsBlock.visibility = View.GONE
            } else {
                supportInfoBlock.visibility = View.GONE
                settingsBlock.visibility = View.VISIBLE
            }
        }

        languageButton.setOnClickListener {
            Log.d("PortraitFragment", "languageButton clicked")
            if (languageSelectionBlock.visibility == View.GONE) {
                languageSelectionBlock.visibility = View.VISIBLE
                settingsBlock.visibility = View.GONE
            } else {
                languageSelectionBlock.visibility = View.GONE
                settingsBlock.visibility = View.VISIBLE
            }
        }

        languageTextButton.setOnClickListener {
            Log.d("PortraitFragment", "languageButton clicked")
            if (languageTextSelectionBlock.visibility == View.GONE) {
                languageTextSelectionBlock.visibility = View.VISIBLE
                settingsBlock.visibility = View.GONE
            } else {
                languageTextSelectionBlock.visibility = View.GONE
                settingsBlock.visibility = View.VISIBLE
            }
        }

        sizeButton.setOnClickListener {
            Log.d("PortraitFragment", "sizeButton clicked")
            if (sizeSelectionBlock.visibility == View.GONE) {
                sizeSelectionBlock.visibility = View.VISIBLE
                settingsBlock.visibility = View.GONE
            } else {
                sizeSelectionBlock.visibility = View.GONE
                settingsBlock.visibility = View.VISIBLE
            }
        }

        // Обработка нажатия на support_button_exit
        supportButtonExit.setOnClickListener {
            Log.d("PortraitFragment", "support_button_exit clicked")
            // Exit buttons act only when their panel is open: they close it and return to
            // settingsBlock. On a closed panel they do nothing.
            if (supportInfoBlock.visibility == View.VISIBLE) {
                supportInfoBlock.visibility = View.GONE
                settingsBlock.visibility = View.VISIBLE
            }
        }
        // Обработка нажатия на languageButtonExit
        languageButtonExit.setOnClickListener {
            Log.d("PortraitFragment", "languageButtonExit clicked")
            if (languageSelectionBlock.visibility == View.VISIBLE) {
                languageSelectionBlock.visibility = View.GONE
                settingsBlock.visibility = View.VISIBLE
            }
        }

        languageButtonTextExit.setOnClickListener {
            Log.d("PortraitFragment", "languageButtonTextExit clicked")
            if (languageTextSelectionBlock.visibility == View.VISIBLE) {
                languageTextSelectionBlock.visibility = View.GONE
                settingsBlock.visibility = View.VISIBLE
            }
        }
        sizeButtonExit.setOnClickListener {
            Log.d("PortraitFragment", "sizeButtonExit clicked")
            if (sizeSelectionBlock.visibility == View.VISIBLE) {
                sizeSelectionBlock.visibility = View.GONE
                settingsBlock.visibility = View.VISIBLE
            }
        }
    }

    // Метод для обработки выбора аспектного соотношения
    private fun applyAspectRatio(aspectRatio: AspectRatio) {
        Log.d(
            "SizePlayer",
            "Встановлюється аспектне співвідношення: ${aspectRatio.javaClass.simpleName}"
        )
        // Maps each AspectRatio case to a media3 resize mode. FILL stretches the video to the view
        // and ignores its proportions. FIXED_HEIGHT keeps the view height and derives the width
        // from the video aspect ratio; FIXED_WIDTH does the reverse.
        when (aspectRatio) {
            is AspectRatio.Fill -> {
                // Логика для заполнения
                playerView.resizeMode = AspectRatioFrameLayout.RESIZE_MODE_FILL
            }

            is AspectRatio.FixedHeight -> {
                // Логика для фиксации высоты
                playerView.resizeMode = AspectRatioFrameLayout.RESIZE_MODE_FIXED_HEIGHT
            }

            is AspectRatio.FixedWidth -> {
                // Логика для фиксации ширины
                playerView.resizeMode = AspectRatioFrameLayout.RESIZE_MODE_FIXED_WIDTH
            }
        }

        // Обновление отображения
        playerView.requestLayout()


        // Persists the class simple name. Every call rewrites the key, including the restores in
        // onViewCreated and onResume.
        sharedPreferences.edit().putString(
            "preferred_aspect_ratio",
            aspectRatio.javaClass.simpleName
        ).apply()

        Log.d("SizePlayer", "Аспектне співвідношення збережено як: ${aspectRatio.javaClass.simpleName}")
    }


    /**
     * Converts a stored simple name into its label in aspectRatios. Any unknown input yields the
     * Fill label, so the restore falls back to row 0.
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
     * Turns the stored string back into an AspectRatio. The stored names "FixedHeight" and
     * "FixedWidth" match directly. "Fill" is not a key and reaches else, which also yields Fill,
     * as does any other unmatched string.
     */
    fun getAspectRatioForDisplayText(displayText: String): AspectRatio {
        Log.d("SizePlayer", "Перетворення рядка в аспектне співвідношення: $displayText")
        return when (displayText) {
            "Заповнення" -> AspectRatio.Fill
            "FixedHeight" -> AspectRatio.FixedHeight
            "FixedWidth" -> AspectRatio.FixedWidth
            else -> AspectRatio.Fill // Валидное значение по умолчанию
        }
    }


    /**
     * Highlights one tab and records it, both in activeButton and in active_button_id. Only the
     * channels and guide tabs are reset, so callers that highlight either of them clear the
     * categories tab themselves.
     */
    private fun setActiveButton(button: Button) {
        // Сброс фона всех кнопок
        buttonChannels.setBackgroundResource(R.drawable.rounded_background)
        buttonEpg.setBackgroundResource(R.drawable.rounded_background)

        // Установка фона выбранной кнопки
        button.setBackgroundResource(R.drawable.rounded_background_button)
        activeButton = button
        sharedPreferences.edit()
            .putInt("active_button_id", button.id)
            .apply()
    }

    /**
     * Resets only the left and menu icons and their texts, then marks the given pair active with
     * the drawable the caller passes in.
     */
    private fun setActiveIcon(icon: ImageButton, text: TextView, activeIconRes: Int) {
        // Сброс всех иконок к их начальным состояниям и соответствующих текстов к начальным цветам
        buttonLeft.setImageResource(R.drawable.smart_display_24px)
        buttonMenu.setImageResource(R.drawable.ic_settings_mob)

        textLeft.setTextColor(Color.WHITE) // Начальный цвет текста
        textMenu.setTextColor(Color.WHITE)

        // Установка активного изображения для выбранной кнопки
        icon.setImageResource(activeIconRes)
        text.setTextColor(resources.getColor(R.color.activeButtonColor)) // Цвет текста для активной иконки
        activeIcon = icon // Сохраняем текущую активную иконку
        activeText = text
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Drops any pending hide so the runnable cannot run against a destroyed view hierarchy.
        inactivityHandler.removeCallbacks(inactivityRunnable)
    }

    private fun startInactivityTimer() {
        inactivityHandler.postDelayed(inactivityRunnable, inactivityTimeout)
    }

    private fun resetInactivityTimer() {
        // Removing first keeps a single pending hide, so the overlay hides 5 s after the latest
        // tap rather than after the first one.
        inactivityHandler.removeCallbacks(inactivityRunnable)
        startInactivityTimer()
    }

    private fun hideUIElements() {
        // Only collapses the overlay; showing it again is left to the player tap handler.
        if (currentProgramContainer.visibility == View.VISIBLE) {
            currentProgramContainer.visibility = View.GONE
            currentProgramInfoContainer.visibility = View.GONE
        }
    }


    // Метод для переключения видимости блоков
    private fun toggleBlockVisibility(selectedBlock: View) {
        // Hides settings and saved programmes, then shows the selected block. If the selected
        // block is already visible, nothing changes.
        if (selectedBlock.visibility == View.GONE) {
            settingsBlock.visibility = View.GONE
            savedProgramsBlock.visibility = View.GONE
            selectedBlock.visibility = View.VISIBLE
        }
    }

    // Метод для скрытия блоков настроек и сохраненных программ
    private fun hideBlocks() {
        // Closes both main panels; the left-button handler closes the sub-panels separately.
        settingsBlock.visibility = View.GONE
        savedProgramsBlock.visibility = View.GONE
    }

    /**
     * Remembers the picked category as the channels tab label and switches to the channel buttons.
     * The previously active tab is reset first because setActiveButton does not reset the
     * categories tab.
     */
    override fun onCategorySelected(category: String) {
        lastCategoryTitle = category
        buttonChannels.text = lastCategoryTitle
        Log.d("PortraitFragment", "Вибрано категорію: $category")
        categoriesContainer.visibility = View.GONE
        buttonsContainer.visibility = View.VISIBLE
        activeButton?.setBackgroundResource(R.drawable.rounded_background)
        setActiveButton(buttonChannels)
    }

    /**
     * Public wrapper so callers outside the fragment can reach BaseFragment.filterDataByCategory.
     */
    fun publicFilterDataByCategory(category: String) {
        super.filterDataByCategory(category)
        Log.d("CategoryClick", "По Категорії")
    }

    /**
     * Reads preferred_aspect_ratio, converts it with getAspectRatioForDisplayText and applies it.
     * When the key is absent, the "Fill" default is returned, so the !! sees a non-null value.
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
     * Pairs each display label with an AspectRatio. The list order is the on-screen order and
     * supplies the positions used by the click handler and the restore lookup.
     */
    val aspectRatios: List<Pair<String, AspectRatio>> = listOf(
        "Заповнення" to AspectRatio.Fill,
        "По висоті" to AspectRatio.FixedHeight,
        "По ширині" to AspectRatio.FixedWidth
    )

    private var defaultHeight: Int = 0
    private var defaultWidth: Int = 0
    private var currentAspectRatioIndex: Int = 0

    /**
     * Reapplies the stored resize mode and tab highlight each time the fragment resumes. This runs
     * after onViewCreated, so the lateinit fields are already set.
     */
    override fun onResume() {
        super.onResume()
        applySavedAspectRatio()
        restoreActiveButton()
    }

    private fun restoreActiveButton() {
        // Defaults to the channels tab id. If the id is not found or the view is gone, nothing
        // changes. Only the highlight is restored; which container is visible is left as it is.
        val activeButtonId =
            sharedPreferences.getInt("active_button_id", buttonChannels.id) // Канали по умолчанию
        val button = view?.findViewById<Button>(activeButtonId)
        button?.let {
            setActiveButton(it)
        }
    }
}
