/*
 * Hosts the channel list, the video player, the category buttons and the programme guide strip,
 * all driven by the activity-scoped EntriesViewModel. In onViewCreated the fragment builds a
 * PlayerManager, attaches LiveData observers and starts a fetch, so channel lists, guide data and
 * current-programme info all arrive through those observers. Each channel list goes to MyAdapter
 * and then into playback of the saved or first URL. Category buttons are built once per view from
 * group titles and filter the view model on click. Lifecycle callbacks pause, release and restore
 * the player, and a connectivity receiver registered between onResume and onPause pauses and
 * restarts playback.
 */
package com.midalix.tv

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.ConnectivityManager
import android.os.Bundle
import android.util.Log
import android.view.Gravity
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.fragment.app.activityViewModels
import androidx.lifecycle.lifecycleScope
import androidx.media3.ui.PlayerView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Locale
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.launch

abstract class BaseFragment : Fragment(),
    MyAdapter.ChannelClickListener,
    PlayerManagerListener {

    /**
     * Called last when a category button is clicked, after the active category is stored, the
     * buttons are repainted and the view model is filtered.
     */
    abstract fun onCategorySelected(category: String)

    interface OnChannelClickListener {
        fun onChannelClick(channelId: String, channelName: String)
    }

    /**
     * Being a set, it holds each listener object at most once, so a listener is notified once per
     * click.
     */
    private val channelClickListeners: MutableSet<OnChannelClickListener> = mutableSetOf()

    /**
     * Forwards the click to every listener in the set, then logs it; an empty set only logs.
     */
    override fun onChannelClick(channelId: String, channelName: String) {
        for (listener in channelClickListeners) {
            listener.onChannelClick(channelId, channelName)
        }
        Log.d("BaseFragment", "Клііік на канал з ID: $channelId та назвою: $channelName")
    }

    /**
     * Created anew in each onViewCreated, so reading it before the first view exists throws
     * UninitializedPropertyAccessException.
     */
    internal lateinit var playerManager: PlayerManager
    internal lateinit var recyclerView: RecyclerView
    private var categoriesInitialized = false
    /**
     * Scoped to the hosting activity, so other fragments of the same activity share these entries,
     * filters and guide data.
     */
    val entriesViewModel: EntriesViewModel by activityViewModels()
    /**
     * Created lazily by the first displayEntries call and kept across view recreation;
     * setupRecyclerView reattaches it and onDestroy stops its timers.
     */
    internal lateinit var adapter: MyAdapter
    protected lateinit var hsvProgram: LinearLayout
    private lateinit var currentProgramTitleFragment: TextView
    private lateinit var currentProgramProgressFragment: ProgressBar
    /**
     * Set only by networkChangeReceiver, so a restore runs only after a disconnect has been seen.
     */
    private var isNetworkDisconnected = false
    /**
     * Set in onPause and cleared at the end of onResume, so only a resume that follows a pause
     * restores the connection and playback.
     */
    private var isPaused = false  // Прапорець для відстеження паузи
    private var isEpgDataLoadedSuccessfully = false
    /**
     * Read by displayEPGData: when true, the guide strip is padded with empty focusable views and
     * DOWN is blocked on the last real programme.
     */
    var addEmptyItemsForScroll = false
    var interactionListener: FragmentInteractionListener? = null
    var lastFocusedView: View? = null
    var onCategoryFilteredListener: OnCategoryFilteredListener? = null
    fun registerOnCategoryFilteredListener(listener: OnCategoryFilteredListener) {
        onCategoryFilteredListener = listener
    }
    var loadingStatusListener: LoadingStatusListener? = null

    /**
     * Writes straight to the views, so it must not be called before onViewCreated has assigned
     * them.
     */
    fun updateCurrentProgramInfo(title: String, progress: Int) {
        Log.d("UpdateProgramInfoFragment", "Updating program info: Title = $title, Progress = $progress")
        currentProgramTitleFragment.text = title
        currentProgramProgressFragment.progress = progress
        Log.d("1234qwe123", title)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_base, container, false)
    }

    override fun scrollToPosition(position: Int) {
        recyclerView.scrollToPosition(position)
    }

    override fun updateActiveChannel(url: String) {
        adapter.setActiveUrl(url)
    }

    override fun updateAdapterForDataChannel(url: String, channelId: String) {
        // The list scrolls to the index returned by setActiveUrl, while the data fetch runs
        // separately in the fragment's scope, which ends with the fragment.
        val newIndex = adapter.setActiveUrl(url)
        lifecycleScope.launch {
            adapter.fetchDataAndUpdateFragment(url, channelId)
        }
        scrollToPosition(newIndex)
    }

    /**
     * Unlike updateAdapterForDataChannel, the position comes from a lookup by link, and the list
     * does not scroll when no entry has that link.
     */
    override fun updateAdapterForActiveChannel(url: String) {
        adapter.setActiveUrl(url)
        val position = adapter.entries.indexOfFirst { it.link == url }
        if (position != -1) {
            recyclerView.scrollToPosition(position)
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // A recreated view gets its category buttons built again.
        categoriesInitialized = false
        currentProgramTitleFragment = view.findViewById(R.id.current_program_title)
        currentProgramProgressFragment = view.findViewById(R.id.current_program_progress)
        hsvProgram = view.findViewById(R.id.hsv_program)
        recyclerView = view.findViewById(R.id.buttons_container)

        loadingStatusListener?.updateLoadingStatus("Завантаження...", 100)

        val wrapperView: View = view.findViewById(R.id.all_wrapper)
        val playerView: PlayerView = view.findViewById(R.id.player_view)

        // Any wrapper that is neither a FrameLayout nor a LinearLayout stops view creation with an
        // exception.
        val progressBar: ProgressBar = when (wrapperView) {
            is FrameLayout -> wrapperView.findViewById(R.id.video_loading_progress)
            is LinearLayout -> wrapperView.findViewById(R.id.video_loading_progress)
            else -> throw IllegalStateException("Unknown wrapper type")
        }

        // The fragment is passed as the player listener, so PlayerManager callbacks such as
        // scrollToPosition and updateActiveChannel come back here.
        playerManager = PlayerManager(requireContext(), playerView, progressBar, this)

        setupRecyclerView()

        // Both this observer and the full-list observer below feed displayEntries, so a filter
        // change and a reload go through the same adapter update and playback path.
        entriesViewModel.filteredEntries.observe(viewLifecycleOwner) { filteredEntries ->
            displayEntries(filteredEntries)
        }

        entriesViewModel.entries.observe(viewLifecycleOwner) { entries ->
            Log.d("BaseFragment", "Отримані записи, розмір: ${entries.size}")
            // Stores the list in the package-level entries, which onResume and
            // networkChangeReceiver read when no last-played URL is saved.
            com.midalix.tv.entries = entries
            displayEntries(entries)
            playerManager.updateEntries(entries)
            initializeCategoriesIfNeeded(entries)
        }

        entriesViewModel.epgEntries.observe(viewLifecycleOwner) { epgData ->
            displayEPGData(epgData)
        }

        entriesViewModel.currentProgramInfo.observe(viewLifecycleOwner) { programInfo ->
            currentProgramTitleFragment.text = programInfo.title
            currentProgramProgressFragment.progress = programInfo.progress
        }

        // Runs after every observer is attached, so the results of the fetch reach the list, the
        // player, the categories and the guide.
        lifecycleScope.launch {
            entriesViewModel.fetchData()
        }
    }

    private fun setupRecyclerView() {
        // Item animations are turned off here; a new LinearLayoutManager is set on each view.
        recyclerView.layoutManager = LinearLayoutManager(context)
        recyclerView.itemAnimator = null
        // A recreated view shows the adapter that the fragment already has.
        if (::adapter.isInitialized) recyclerView.adapter = adapter
    }

    fun initializeCategoriesIfNeeded(entries: List<M3UEntry>) {
        // Categories are built once per view. If no entry has a group title, the flag
        // stays false and the next emission tries again.
        if (!categoriesInitialized) {
            val categories = entries.mapNotNull { it.groupTitle }.toSet()
            if (categories.isNotEmpty()) {
                Log.d("BaseFragment", "Створюємо кнопки категорій, категорії: $categories")
                populateCategoryButtons(categories)
                categoriesInitialized = true
            }
        }
    }

    /**
     * Scrolls to the top because the filtered list replaces the old one, and the old scroll
     * position would point into the wrong rows.
     */
    fun filterDataByCategory(category: String) {
        entriesViewModel.filterDataByCategory(category)
        recyclerView.scrollToPosition(0)
        Log.d("CategoryClick", "Фільтрація за категорією: $category")
        onCategoryFilteredListener?.onCategoryFiltered(category)
    }

    /**
     * Saves the link as last played and redraws every row so the highlight follows the new
     * channel.
     */
    fun onChannelSelected(channelLink: String) {
        playerManager.saveLastPlayedVideoUrl(channelLink)
        adapter.notifyDataSetChanged()
    }

    /**
     * Behaves the same as updateAdapterForActiveChannel: it marks the URL active and scrolls only
     * when an entry has that link.
     */
    fun onChannelClick(url: String) {
        adapter.setActiveUrl(url)
        val position = adapter.entries.indexOfFirst { it.link == url }
        if (position != -1) {
            recyclerView.scrollToPosition(position)
        }
    }

    /**
     * allowArrowChange is read only when the adapter is first created; later calls just replace
     * the adapter's entries and ignore it.
     */
    fun displayEntries(entries: List<M3UEntry>, playFirstVideo: Boolean = false, allowArrowChange: Boolean = false) {
        // Зберігаємо поточну позицію фокуса
        val previousFocusPosition: Int? = recyclerView.layoutManager?.run {
            // Yields NO_POSITION when nothing in the list has focus, and null only when no layout
            // manager is set, so both cases skip focus restoration below.
            focusedChild?.let { recyclerView.getChildAdapterPosition(it) } ?: RecyclerView.NO_POSITION
        }

        if (!::adapter.isInitialized) {
            // The click callback plays the link, saves it, makes it the current channel, then
            // scrolls to the index that setActiveUrl returns. The guide callback asks the view
            // model for guide data. The by-id callback forwards only non-null entries, so a
            // missing entry never reaches the adapter. The last callback returns a Deferred that
            // runs EntryFetcher on the IO dispatcher.
            adapter = MyAdapter(
                requireContext(),
                entries.toMutableList(),
                playerManager,
                { entry ->
                    Log.d("ClickEvent", "Клік: ${entry.title}, Процент: ${entry.progress}, ID: ${entry.id}, EndTime: ${entry.endTime}, StartTime: ${entry.startTime}, EPG: ${entry.currentProgramTitle}")
                    playerManager.playVideo(entry.link)
                    playerManager.saveLastPlayedVideoUrl(entry.link)
                    playerManager.setCurrentChannelByUrl(entry.link)
                    val newIndex = adapter.setActiveUrl(entry.link)
                    scrollToPosition(newIndex)
                },
                { channelId -> entriesViewModel.fetchEPGData(channelId) },
                { channelId, callback ->
                    entriesViewModel.fetchEntryDataById(channelId) { entry -> entry?.let { callback(it) } }
                },
                { channelId ->
                    CoroutineScope(Dispatchers.IO).async { EntryFetcher(this@BaseFragment, channelId)() }
                },
                this,
                this,
                allowArrowChange
            )
            recyclerView.adapter = adapter

            // Highlights the saved channel as soon as the adapter exists, before
            // playLastOrFirstVideo runs below.
            val lastPlayedUrl = playerManager.getLastPlayedVideoUrl(requireContext())
            if (lastPlayedUrl != null) {
                adapter.setActiveUrl(lastPlayedUrl)
            }
        } else {
            // Passes a mutable copy, so later changes inside the adapter do not touch the list the
            // view model emitted.
            adapter.updateEntries(entries.toMutableList())
        }

        // Відновлення фокуса та позиції
        previousFocusPosition?.takeIf { it != RecyclerView.NO_POSITION }?.let {
            adapter.setCurrentFocusPosition(it)  // Встановлюємо позицію фокуса
            adapter.restoreFocus(recyclerView)   // Відновлюємо фокус після оновлення даних
        }

        // Runs on every call, so each list emission starts playback again, using the saved URL or
        // else the first entry.
        playLastOrFirstVideo(entries)
    }
    /**
     * Resets the guide strip to only its loading indicator, shown, before new guide data arrives.
     */
    fun initializeHsvProgramStartState() {
        clearHsvProgramExceptProgressBar()
        setProgressBarsVisibility(View.VISIBLE)
    }

    /**
     * Looks up the container before removeAllViews detaches it, then adds it back as child 0; the
     * programme views are added after it, so programme i is child i + 1.
     */
    private fun clearHsvProgramExceptProgressBar() {
        val progressBarContainer = hsvProgram.findViewById<RelativeLayout>(R.id.progress_bar_container)
        hsvProgram.removeAllViews()
        progressBarContainer?.let { hsvProgram.addView(it) }
    }

    /**
     * Each view is looked up on its own, and a missing one is skipped without error.
     */
    private fun setProgressBarsVisibility(visibility: Int) {
        val progressBarContainer = hsvProgram.findViewById<RelativeLayout>(R.id.progress_bar_container)
        val epgLoadingProgress = hsvProgram.findViewById<ProgressBar>(R.id.epg_loading_progress)

        progressBarContainer?.visibility = visibility
        epgLoadingProgress?.visibility = visibility
    }

    /**
     * Drops programmes that have already ended. An unparseable end time converts to 0, so that
     * programme is dropped too. The rest are sorted by start time and inflated into the strip. The
     * first programme airing now is highlighted and focused, adjacent items are linked for up/down
     * focus, and the strip is scrolled to the active item.
     */
    fun displayEPGData(epgData: List<EPGEntry>) {
        val currentTime = System.currentTimeMillis()
        val filteredEpgData = epgData.filter { entry ->
            val endTimeInMillis = convertToMillis(entry.endTime)
            endTimeInMillis > currentTime
        }

        // When nothing is left, the strip shows only the message, with the loading indicators
        // hidden.
        if (filteredEpgData.isEmpty()) {
            val noDataView = TextView(context).apply {
                text = "Програми відсутні"
                setPadding(dpToPx(16), 0, 0, 0)
            }
            clearHsvProgramExceptProgressBar()
            setProgressBarsVisibility(View.GONE)
            hsvProgram.addView(noDataView)
            return
        }

        // An unparseable start time converts to 0, so that programme sorts first.
        val sortedEpgData = filteredEpgData.sortedBy { entry ->
            convertToMillis(entry.startTime)
        }

        clearHsvProgramExceptProgressBar()
        setProgressBarsVisibility(View.GONE)

        var scrollToIndex = -1
        val viewIds = mutableListOf<Int>()

        sortedEpgData.forEachIndexed { index, epgEntry ->
            val epgView = layoutInflater.inflate(R.layout.epg_entry_button, hsvProgram, false)
            val timeView: TextView = epgView.findViewById(R.id.epg_entry_time)
            val nameView: TextView = epgView.findViewById(R.id.epg_entry_title)
            val layout: RelativeLayout = epgView.findViewById(R.id.epg_entry_layout)

            // Each layout gets its own generated id so the focus links below can point to it.
            layout.id = View.generateViewId()
            viewIds.add(layout.id)

            timeView.text = formatEPGTime(epgEntry.startTime)
            nameView.text = epgEntry.name

            // Перетворюємо час початку і кінця програми з рядка в мілісекунди
            val startTimeMillis = convertToMillis(epgEntry.startTime)
            val endTimeMillis = convertToMillis(epgEntry.endTime)

            // Перевірка, чи зараз виходить програма
            if (currentTime in startTimeMillis..endTimeMillis && scrollToIndex == -1) {
                scrollToIndex = index
                epgView.findViewById<View>(R.id.epg_active_indicator).visibility = View.VISIBLE
                layout.setBackgroundResource(R.drawable.background_button_active)
                timeView.setTextColor(ContextCompat.getColor(requireContext(), R.color.white))
                nameView.setTextColor(ContextCompat.getColor(requireContext(), R.color.white))

                // Posted so that focus is requested after the view has been added and laid out.
                epgView.post {
                    epgView.requestFocus()
                    nameView.isSelected = true
                }
            }

            // Focus swaps the background between the active and normal drawables and turns the
            // title's selected state on or off.
            epgView.setOnFocusChangeListener { _, hasFocus ->
                if (hasFocus) {
                    nameView.isSelected = true
                    layout.setBackgroundResource(R.drawable.background_button_active)
                    Log.d("EPG", "Focus gained on item: $index, ${epgEntry.name}")
                } else {
                    nameView.isSelected = false
                    layout.setBackgroundResource(R.drawable.background_button)
                    Log.d("EPG", "Focus lost on item: $index, ${epgEntry.name}")
                }
            }

            layout.setOnClickListener {
                Log.d("EPG", "Item clicked: $index, ${epgEntry.name}")
                // Looks the channel up by the programme's channelId; the toast falls back to a
                // fixed message when the adapter has no such entry.
                val entry = adapter.findEntryById(epgEntry.channelId)
                val message = if (entry != null) {
                    """
                ID: ${entry.id}
                URL: ${entry.link}
                Початок: ${epgEntry.startTime}
                Кінець: ${epgEntry.endTime}
                """.trimIndent()
                } else {
                    "Інформація про передачу недоступна"
                }
                Toast.makeText(context, message, Toast.LENGTH_LONG).show()
            }

            hsvProgram.addView(epgView)
        }

        // Зв'язуємо порядок фокусу між сусідніми елементами
        viewIds.dropLast(1).indices.forEach { i ->
            val currentViewId = viewIds[i]
            val nextViewId = viewIds[i + 1]
            // Links each programme's layout to the next one by id, so DOWN moves to the next
            // programme and UP to the previous one; the last programme gets no DOWN target here.
            hsvProgram.findViewById<View>(currentViewId)?.nextFocusDownId  = nextViewId
            hsvProgram.findViewById<View>(nextViewId)?.nextFocusUpId = currentViewId
        }

        // Додаємо прокрутку, якщо необхідно
        if (addEmptyItemsForScroll) {
            addEmptyItemsForScroll(viewIds.size)
        }

        if (scrollToIndex != -1) {
            // Posted so that child positions exist before scrolling: it scrolls until the target's
            // left edge is at the origin, then focuses the target.
            hsvProgram.post {
                // Child 0 is the kept progress bar container, so programme i is child i + 1.
                val targetView = hsvProgram.getChildAt(scrollToIndex + 1)
                targetView?.let {
                    hsvProgram.scrollTo(it.left, 0)
                    it.requestFocus()
                    Log.d("EPG", "Scrolling to active item: $scrollToIndex")
                }
            }
        } else {
            hsvProgram.post {
                // With no programme airing now, child 1, the first programme after the kept
                // container, takes focus.
                hsvProgram.getChildAt(1)?.requestFocus()
                Log.d("EPG", "No active items, focusing on first item")
            }
        }

        setProgressBarsVisibility(View.GONE)
        if (addEmptyItemsForScroll) {
            blockScrollOnLastRealItem(viewIds.size)
        }
    }


    /**
     * Pads the strip until it holds 20 children, counting the container and the programmes. For
     * example, the container plus 5 programmes makes 6 children, so 14 empty 50 dp views are
     * added; with 20 or more children nothing is added.
     */
    private fun addEmptyItemsForScroll(realItemCount: Int) {
        val minItemsForScroll = 20
        val currentItemCount = hsvProgram.childCount

        if (currentItemCount < minItemsForScroll) {
            for (i in currentItemCount until minItemsForScroll) {
                val emptyView = View(context).apply {
                    layoutParams = ViewGroup.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        dpToPx(50)
                    )
                    isFocusable = true
                    isFocusableInTouchMode = true
                    id = View.generateViewId()
                }
                hsvProgram.addView(emptyView)
            }
        }
    }

    /**
     * Child realItemCount is the last programme when the container is child 0; a key listener on
     * it consumes DPAD_DOWN presses so focus cannot move into the padding, while other keys pass
     * through.
     */
    private fun blockScrollOnLastRealItem(realItemCount: Int) {
        if (realItemCount > 0) {
            val lastRealView = hsvProgram.getChildAt(realItemCount)
            lastRealView?.setOnKeyListener { _, keyCode, event ->
                if (event.action == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_DPAD_DOWN) {
                    Log.d("EPG", "Preventing scroll down on last real item")
                    return@setOnKeyListener true
                }
                false
            }
        }
    }

    /**
     * Parses "yyyy-MM-dd HH:mm:ss" in the default time zone. A failed parse, or a parse that
     * returns null, gives 0, which callers treat as long past.
     */
    fun convertToMillis(time: String): Long {
        // A new formatter is built on each call, so no formatter state is shared between calls.
        val format = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault())
        return try {
            format.parse(time)?.time ?: 0L
        } catch (e: ParseException) {
            0L
        }
    }

    /**
     * Returns the start time as "HH:mm"; text that does not match the input pattern gives "00:00".
     */
    fun formatEPGTime(startTime: String): String {
        return try {
            val inputFormat = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault())
            val outputFormat = SimpleDateFormat("HH:mm", Locale.getDefault())
            val date = inputFormat.parse(startTime)
            outputFormat.format(date)
        } catch (e: ParseException) {
            "00:00"
        }
    }

    /**
     * Truncates toward zero: with density 1.5, 50 dp gives 75 px and 5 dp gives 7 px.
     */
    fun dpToPx(dp: Int): Int {
        val density = resources.displayMetrics.density
        return (dp * density).toInt()
    }

    /**
     * An empty saved URL counts as none, so the first entry is used. With no saved URL and an
     * empty list nothing plays, but the loading screen is still hidden.
     */
    private fun playLastOrFirstVideo(entries: List<M3UEntry>) {
        val lastPlayedUrl = playerManager.getLastPlayedVideoUrl(requireContext())
        val urlToPlay: String? = if (!lastPlayedUrl.isNullOrEmpty()) {
            lastPlayedUrl
        } else {
            entries.firstOrNull()?.link
        }

        // Playback, current channel, saved URL and the list highlight are all set to the same URL,
        // so they agree after each call.
        urlToPlay?.let { url ->
            playerManager.playVideo(url)
            playerManager.setCurrentChannelByUrl(url)
            playerManager.saveLastPlayedVideoUrl(url)
            adapter.setActiveUrl(url)
        }

        interactionListener?.onHideLoading()
    }

    private fun showToast(message: String) {
        Toast.makeText(requireContext(), message, Toast.LENGTH_LONG).show()
    }
    /**
     * A failed fetch is only logged; the coroutine ends and the UI keeps its last data.
     */
    private fun updateChannelData() {
        lifecycleScope.launch {
            try {
                entriesViewModel.fetchData()
            } catch (e: Exception) {
                Log.e("BaseFragment", "Error updating channel data", e)
            }
        }
    }
    override fun onResume() {
        super.onResume()
        Log.d("Paused", "onResume() called")

        val intentFilter = IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION)
        // Registered here and unregistered in onPause, so each register has a matching unregister
        // across the pause-resume cycle.
        requireContext().registerReceiver(networkChangeReceiver, intentFilter)
        Log.d("Paused", "NetworkChangeReceiver registered.")

        playerManager.resumePlayer()
        Log.d("Paused", "Player resumed.")

        // On the first resume the flag is still false, so only the receiver registration, the
        // resumePlayer call and the focus restore run.
        if (isPaused) {
            Log.d("Paused", "App was paused, trying to restore connection and playback")
            playerManager.setRestoringConnection(true)

            val lastPlayedUrl = playerManager.getLastPlayedVideoUrl(requireContext())
            Log.d("Paused", "Last played URL: $lastPlayedUrl")

            // An empty saved URL falls back to the first link of the package-level list; with
            // neither, only a log line is written.
            val urlToPlay = lastPlayedUrl?.takeIf { it.isNotEmpty() } ?: entries.firstOrNull()?.link
            urlToPlay?.let {
                Log.d("Paused", "Playing video with URL: $it")
                playerManager.reinitializeAndPlayVideo(it)
            } ?: Log.d("Paused", "No video URL found to play.")

            // Оновлюємо дані каналів після відновлення
            updateChannelData()
        } else {
            Log.d("Paused", "App was not paused, no need to restore playback.")
        }

        isPaused = false
        Log.d("Paused", "onResume() completed.")

        // Restores the focus saved in onPause; it does nothing when no view had focus then.
        lastFocusedView?.requestFocus()
    }
    override fun onPause() {
        super.onPause()
        isPaused = true
        // Unregistering here matches the registration in onResume; calling it without a prior
        // registration would throw IllegalArgumentException.
        requireContext().unregisterReceiver(networkChangeReceiver)
        playerManager.pausePlayer()
        playerManager.releasePlayer()

        // Saved after the player is released, for onResume to focus again.
        lastFocusedView = activity?.currentFocus
    }

    override fun onStop() {
        super.onStop()
        playerManager.releasePlayer()
    }

    /**
     * The adapter check matters because a fragment can be destroyed before any list has arrived.
     */
    override fun onDestroy() {
        super.onDestroy()
        playerManager.releasePlayer()
        // The list's refresh timers end with the screen.
        if (::adapter.isInitialized) {
            adapter.updateTimer.stop()
            adapter.stopProgressUpdate()
        }
    }

    /**
     * Keys must equal the group titles exactly; any other category falls back to the live TV icon
     * in createCategoryButtonContents.
     */
    private val categoryIcons = mapOf(
        "Розважальні" to R.drawable.baseline_local_activity_24,
        "Фільми та серіали" to R.drawable.baseline_movie_24,
        "Науково-пізнавальні" to R.drawable.baseline_school_24,
        "Дитячі" to R.drawable.baseline_toys_24,
        "Новини" to R.drawable.baseline_donut_small_24,
        "Документальні" to R.drawable.baseline_camera_outdoor_24,
        "Спорт" to R.drawable.baseline_kayaking_24,
        "Телемагазин" to R.drawable.baseline_shop_24,
        "Полювання та рибалка" to R.drawable.baseline_sailing_24,
        "Музика" to R.drawable.baseline_library_music_24,
        "FASHION" to R.drawable.baseline_diamond_24,
        "Інші" to R.drawable.baseline_movie_24,
    )

    /**
     * Kept on the fragment, not the view, so rebuilt buttons still highlight the category chosen
     * before the view was recreated.
     */
    private var activeCategory: String = "Всі канали"
    private val categoryButtons = mutableListOf<LinearLayout>()

    /**
     * Clears the container and the button list first, so a rebuild does not duplicate buttons. If
     * the container is missing, buttons are still kept in categoryButtons but not shown.
     */
    private fun populateCategoryButtons(categories: Set<String>) {
        val container = view?.findViewById<LinearLayout>(R.id.hsv_navigation)
        container?.removeAllViews()
        categoryButtons.clear()

        // "Всі канали" always comes first, followed by the group titles in descending order:
        // {"Дитячі", "Новини", "Спорт"} gives "Всі канали", "Спорт", "Новини", "Дитячі".
        val allCategories = listOf("Всі канали") + categories.sorted().reversed()

        allCategories.forEachIndexed { index, category ->
            val buttonLayout = LinearLayout(context).apply {
                orientation = LinearLayout.HORIZONTAL
                gravity = Gravity.CENTER_VERTICAL
                layoutParams = LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT
                ).apply {
                    setMargins(8, 8, 8, 8)
                }
                minimumHeight = resources.getDimensionPixelSize(R.dimen.category_button_min_height)
                background = ContextCompat.getDrawable(requireContext(), if (category == activeCategory) R.drawable.background_button_active else R.drawable.background_button)
                isFocusable = true
                isFocusableInTouchMode = true
                // A focused button and the active button both show the active drawable; the others
                // show the normal one.
                setOnFocusChangeListener { view, hasFocus ->
                    view.background = ContextCompat.getDrawable(requireContext(),
                        if (hasFocus || category == activeCategory) R.drawable.background_button_active else R.drawable.background_button)
                }
                // DOWN, UP and CANCEL are consumed, so the view's own click detection never sees
                // them; UP calls performClick so a touch still runs the click listener below.
                setOnTouchListener { view, event ->
                    when (event.action) {
                        MotionEvent.ACTION_DOWN -> {
                            view.background = ContextCompat.getDrawable(requireContext(), R.color.white_black)
                            true
                        }
                        MotionEvent.ACTION_UP -> {
                            view.background = ContextCompat.getDrawable(requireContext(), if (category == activeCategory) R.drawable.background_button_active else R.drawable.background_button)
                            view.performClick()
                            true
                        }
                        MotionEvent.ACTION_CANCEL -> {
                            view.background = ContextCompat.getDrawable(requireContext(), if (category == activeCategory) R.drawable.background_button_active else R.drawable.background_button)
                            true
                        }
                        else -> false
                    }
                }
                // The order matters: the highlight moves before filtering, and onCategorySelected
                // runs last, after the listener has been notified.
                setOnClickListener {
                    activeCategory = category
                    updateCategoryButtonsAppearance()
                    filterDataByCategory(category)
                    onCategorySelected(category)
                }
            }

            createCategoryButtonContents(category, buttonLayout)

            container?.addView(buttonLayout)
            categoryButtons.add(buttonLayout)

            // Only the first button, "Всі канали", requests focus when the buttons are built.
            if (index == 0) {
                buttonLayout.requestFocus()
            }
        }
    }


    /**
     * The icon is always child 0 and the hidden label child 1; the appearance and visibility
     * methods below read the label at index 1.
     */
    private fun createCategoryButtonContents(category: String, layout: LinearLayout) {
        val iconResId = categoryIcons[category] ?: R.drawable.baseline_live_tv_24
        val icon = ImageView(context).apply {
            layoutParams = LinearLayout.LayoutParams(
                resources.getDimensionPixelSize(R.dimen.icon_size),
                resources.getDimensionPixelSize(R.dimen.icon_size)
            ).apply {
                marginEnd = resources.getDimensionPixelSize(R.dimen.icon_text_margin)
                marginStart = resources.getDimensionPixelSize(R.dimen.icon_margin_start)
            }
            setImageResource(iconResId)
        }
        layout.addView(icon)

        val textView = TextView(context).apply {
            text = category
            textSize = 16f
            gravity = Gravity.CENTER_VERTICAL
            visibility = View.GONE
        }
        layout.addView(textView)
    }

    /**
     * Reads each button's category back from its label text; the hard cast throws if child 1 is
     * not a TextView.
     */
    fun updateCategoryButtonsAppearance() {
        categoryButtons.forEach { layout ->
            val textView = layout.getChildAt(1) as TextView
            val category = textView.text.toString()

            val backgroundDrawable = ContextCompat.getDrawable(requireContext(),
                if (category == activeCategory) R.drawable.background_button_active else R.drawable.background_button)

            layout.background = backgroundDrawable
        }
    }

    /**
     * Walks the stored button list, whereas toggleCategoryTextVisibility walks the container's
     * children; both reach the same buttons while the two stay in sync.
     */
    fun setTextVisibility(visibility: Int) {
        categoryButtons.forEach { layout ->
            val textView = layout.getChildAt(1) as? TextView
            textView?.visibility = visibility
        }
    }

    /**
     * Children that are not LinearLayouts, or have no TextView at index 1, are skipped through the
     * safe casts.
     */
    fun toggleCategoryTextVisibility(showText: Boolean) {
        val container = view?.findViewById<LinearLayout>(R.id.hsv_navigation)
        for (i in 0 until (container?.childCount ?: 0)) {
            val buttonLayout = container?.getChildAt(i) as? LinearLayout
            val textView = buttonLayout?.getChildAt(1) as? TextView

            if (showText) {
                textView?.visibility = View.VISIBLE
            } else {
                textView?.visibility = View.GONE
            }
        }
    }

    /**
     * Tracks two states. A disconnect pauses the player, shows the video spinner and sets
     * isNetworkDisconnected. A connection that follows a disconnect hides the spinner, restarts
     * playback through playLastOrFirstVideo and clears the flag. A connected broadcast with no
     * prior disconnect does nothing.
     */
    private val networkChangeReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            val connectivityManager = requireContext().getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
            val activeNetworkInfo = connectivityManager.activeNetworkInfo
            val isConnected = activeNetworkInfo != null && activeNetworkInfo.isConnectedOrConnecting

            val progressBar = view?.findViewById<ProgressBar>(R.id.video_loading_progress)

            if (isConnected && isNetworkDisconnected) {
                Log.d("NetworkStatus", "Internet connection restored")
                showToast("З'єднання відновлено: Ваше інтернет-з'єднання було успішно відновлено")

                progressBar?.visibility = View.GONE
                playerManager.setRestoringConnection(true)

                // Passes the package-level entries list, the same fallback that onResume uses.
                playLastOrFirstVideo(entries)

                isNetworkDisconnected = false  // Скидаємо стан після підключення
            } else if (!isConnected) {
                Log.d("NetworkStatus", "No internet connection")
                playerManager.pausePlayer()
                showToast("Інтернет еррор: Перевірте ваше інтернет-з'єднання.")

                progressBar?.visibility = View.VISIBLE
                isNetworkDisconnected = true  // Встановлюємо стан відключення
            }
        }
    }

}
