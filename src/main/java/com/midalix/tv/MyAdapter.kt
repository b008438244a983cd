/*
 * Binds a list of M3U channel entries to TV rows showing number, name, logo, current programme and
 * a progress bar, and pushes the chosen channel's programme details into a host fragment's views.
 * Two main-looper loops keep the data fresh. A 60-second runnable recomputes progress and
 * refetches entries that have no times or whose programme ended more than a minute ago. A
 * 30-second UpdateTimer refetches the last channel passed to fetchDataAndUpdateFragment, and both
 * paths claim ids in updatingEntries so each id has one fetch at a time. Row looks have two
 * separate states: currentActiveUrl picks the playing row's background, and activePosition picks
 * which row shows the left arrow.
 */
package com.midalix.tv

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ProgressBar
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * The entries list passed in is the object that updateEntries, updateEntry and updateProgressBars
 * change in place, so any caller holding it sees those changes. onButtonClick fires on a row
 * click, while onFetchEPGData and channelClickListener fire on the arrow click. Both refresh loops
 * load data through fetchEntryDataByIdDebug, and when allowArrowChange is false arrow clicks leave
 * activePosition alone.
 */
class MyAdapter(
    private val context: Context,
    internal var entries: MutableList<M3UEntry>,
    private val playerManager: PlayerManager,
    private val onButtonClick: (M3UEntry) -> Unit,
    private val onFetchEPGData: (String) -> Unit,
    private val fetchEntryData: (String, (M3UEntry) -> Unit) -> Unit,
    private val fetchEntryDataByIdDebug: (String) -> Deferred<M3UEntry?>,
    private val fragment: BaseFragment,
    private val channelClickListener: ChannelClickListener? = null,
    private val allowArrowChange: Boolean = true // Чи можна змінювати стрілку
) : RecyclerView.Adapter<MyAdapter.ViewHolder>() {
    /**
     * Refreshes one channel and mirrors its programme into the fragment. The id is claimed in
     * updatingEntries, the entry is awaited on IO, and all view and list work happens back on
     * Main, where the id is released. A second call for an id that is still being fetched returns
     * at once, whether the first fetch came from here or from updateProgressBars.
     */
    suspend fun fetchDataAndUpdateFragment(url: String, channelId: String) {
        if (!updatingEntries.add(channelId)) {
            Log.d("MyAdapter", "⏳ Skip fetch — already updating Channel ID: $channelId")
            return
        }

        withContext(Dispatchers.IO) {
            Log.d("MyAdapter", "🔁 Fetching data for URL: $url and Channel ID: $channelId")
            // The deferred comes from the caller-supplied lambda; awaiting it suspends on the IO
            // dispatcher until the entry, or null, is ready.
            val deferredEntry = fetchEntryDataByIdDebug(channelId)
            val entry = deferredEntry.await()

            withContext(Dispatchers.Main) {
                // The id is released before the null check, so a lookup that returns nothing does
                // not block later fetches of this id.
                updatingEntries.remove(channelId)

                if (entry == null) {
                    Log.d("MyAdapter", "❌ No data returned for Channel ID: $channelId")
                    return@withContext
                }
                Log.d("MyAdapter", "✅ Data received for Channel ID: $channelId - Title: ${entry.currentProgramTitle}, Start: ${entry.startTime}, End: ${entry.endTime}")

                // The clock label is refreshed on every call, even when the programme data below
                // has not changed.
                val currentTime = SimpleDateFormat("HH:mm", Locale.getDefault()).format(Date())
                fragment.view?.findViewById<TextView>(R.id.current_time)?.text = currentTime

                val startTime = parseToHHmm(entry.startTime)
                val endTime = parseToHHmm(entry.endTime)
                val progress = calculateProgress(entry.startTime, entry.endTime)

                // Fallback chain: a null title gives the fixed text, and an empty title gives
                // groupTitle, or the fixed text if that is null too. For example, an empty title
                // with groupTitle News shows News.
                val title = (entry.currentProgramTitle?.ifEmpty { entry.groupTitle ?: "Програма відсутня" } ?: "Програма відсутня")

                // The cached values belong to the previous call for any channel, not to this
                // channel. previousProgress is null until the first entry arrives, so the first
                // successful call always pushes its data to the fragment.
                val isDataChanged = title != previousTitle ||
                        entry.startTime != previousStartTime ||
                        entry.endTime != previousEndTime ||
                        previousProgress == null ||
                        progress != previousProgress

                if (isDataChanged) {
                    previousTitle = title
                    previousStartTime = entry.startTime
                    previousEndTime = entry.endTime
                    previousProgress = progress

                    fragment.updateCurrentProgramInfo(title, progress)

                    fragment.view?.findViewById<TextView>(R.id.start_time)?.apply {
                        visibility = if (startTime != null) View.VISIBLE else View.GONE
                        text = startTime ?: ""
                    }

                    fragment.view?.findViewById<TextView>(R.id.end_time)?.apply {
                        visibility = if (endTime == null) View.GONE else View.VISIBLE
                        text = endTime ?: ""
                    }

                    // The entry is looked up by id again because the list may have changed while
                    // the fetch ran. A channel that is no longer listed updates only the
                    // fragment's programme text and time labels above.
                    val indexToUpdate = entries.indexOfFirst { it.id == channelId }
                    if (indexToUpdate != -1) {
                        // An updated copy, so the diff sees the change and redraws the row.
                        val currentEntry = entries[indexToUpdate].copy()
                        currentEntry.startTime = entry.startTime
                        currentEntry.endTime = entry.endTime
                        currentEntry.currentProgramTitle = entry.currentProgramTitle
                        currentEntry.progress = progress

                        Log.d("MyAdapter", "🔄 Updating entry with ID: $channelId at index $indexToUpdate")
                        // updateEntry diffs against the current list, so only this row is redrawn.
                        // The fragment header then shows the channel name, its one-based number
                        // (index 4 shows 5, matching the row label) and its logo.
                        updateEntry(indexToUpdate, currentEntry)

                        // Оновити назву каналу
                        fragment.view?.findViewById<TextView>(R.id.channel_name)?.text = entry.title
                        // Оновити номер каналу
                        fragment.view?.findViewById<TextView>(R.id.channel_number)?.text = (indexToUpdate + 1).toString()
                        // Оновити логотип каналу через Glide
                        fragment.view?.findViewById<android.widget.ImageView>(R.id.channel_logo)?.let { logoView ->
                            Glide.with(fragment)
                                .load(entry.tvgLogo)
                                .placeholder(R.drawable.placeholder)
                                .error(R.drawable.placeholder)
                                .into(logoView)
                        }
                    }
                }

                // The timer restarts only when the target changes. Repeated calls for the same
                // channel, including those the timer itself makes, keep the running 30-second
                // cycle instead of resetting it.
                if (updateUrl != url || updateChannelId != channelId) {
                    updateUrl = url
                    updateChannelId = channelId
                    updateTimer.stop()
                    updateTimer.start()
                }
            }
        }
    }

    /**
     * Cuts a yyyy-MM-dd HH:mm:ss timestamp down to HH:mm, so a value ending in 20:15:00 becomes
     * 20:15. Null or empty input returns null without logging. Text that does not parse is logged
     * and also gives null, which the caller uses to hide the time label.
     */
    private fun parseToHHmm(dateString: String?): String? {
        return dateString?.takeIf { it.isNotEmpty() }?.let {
            try {
                val inputFormat = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault())
                val date = inputFormat.parse(it)
                date?.let { d ->
                    val timeFormat = SimpleDateFormat("HH:mm", Locale.getDefault())
                    timeFormat.format(d)
                }
            } catch (e: ParseException) {
                Log.e("MyAdapter", "❗️Помилка парсингу дати: ${e.message}")
                null
            }
        }
    }
    /**
     * Posting waits until the current main-thread work is done, which gives a pending layout the
     * chance to create row 0. If row 0 still has no ViewHolder, nothing is focused and only a log
     * line is written.
     */
    fun requestFocusForFirstItem(recyclerView: RecyclerView) {
        recyclerView.post {
            recyclerView.findViewHolderForAdapterPosition(0)?.let {
                it.itemView.requestFocus()
                Log.d("FocusRequest", "ViewHolder: $it, Focus requested: ${it.itemView.isFocused}")
            } ?: Log.d("FocusRequest", "ViewHolder is null for position: 0")
        }
    }

    // Періодично оновлює дані останнього запитаного каналу
    internal val updateTimer = UpdateTimer(30000) {
        // The fields are copied to locals because mutable vars cannot be smart-cast to non-null.
        // Both are set only after a fetch through fetchDataAndUpdateFragment has returned an
        // entry, so until then each tick does nothing.
        val url = updateUrl
        val channelId = updateChannelId
        if (url != null && channelId != null) {
            Log.d("MyAdapter", "Timer triggered fetchDataAndUpdateFragment for URL: $url and Channel ID: $channelId")
            fetchDataAndUpdateFragment(url, channelId)
        }
    }

    /**
     * Last programme values pushed to the fragment; fetchDataAndUpdateFragment compares against
     * them to skip redundant view updates.
     */
    private var previousTitle: String? = null
    private var previousStartTime: String? = null
    private var previousEndTime: String? = null
    private var previousProgress: Int? = null
    /**
     * The channel the 30-second timer refetches, always written together with updateUrl.
     */
    private var updateChannelId: String? = null
    private var updateUrl: String? = null

    /**
     * The focus listener in onBindViewHolder sets this, and restoreFocusOnItem reads it. It is
     * separate from currentFocusPosition, which only setCurrentFocusPosition changes and only
     * restoreFocus reads.
     */
    private var previousFocusedPosition: Int = RecyclerView.NO_POSITION
    private var currentFocusPosition: Int = RecyclerView.NO_POSITION
    /**
     * The row whose schedule arrow points left. Arrow clicks, updateActivePosition,
     * resetActivePosition and resetArrows change it.
     */
    var activePosition: Int = RecyclerView.NO_POSITION
    /**
     * Link of the playing channel; rows whose link equals it get the active background and
     * progress drawable.
     */
    var currentActiveUrl: String? = null
    var focusedChannelId: String? = null
    /**
     * Main-looper handler that runs the 60-second progress loop; stopProgressUpdate removes the
     * runnable from it.
     */
    private val handler = Handler(Looper.getMainLooper())

    /**
     * True while updateRunnable is queued on handler. It keeps scheduleProgressUpdate from queuing
     * a second loop, which would double the refresh rate.
     */
    private var isUpdating = false

    // Метод для оновлення елементів (каналів)
    private fun updateEntry(position: Int, newEntry: M3UEntry) {
        // The list is copied first so the diff can compare the untouched old list with the new
        // one.
        val newList = entries.toMutableList().apply {
            this[position] = newEntry
        }
        // The callback holds the entries object itself, so calculateDiff must run before entries
        // is cleared; otherwise both sides would show the new contents.
        val diffCallback = M3UDiffCallback(entries, newList)
        val diffResult = DiffUtil.calculateDiff(diffCallback)

        entries.clear()
        entries.addAll(newList)

        // Dispatching after entries holds the new contents means any rebind the diff triggers
        // reads the updated entry.
        diffResult.dispatchUpdatesTo(this)
    }


    init {
        // Затримка перед початком оновлення
        handler.postDelayed({
            scheduleProgressUpdate()
            Log.d("NEWAdapter", "Initial scheduleProgressUpdate has been called. isUpdating: $isUpdating")
        }, 200) // 200ms затримки
    }

    /**
     * Runs updateProgressBars and then requeues itself. The first run comes straight from
     * scheduleProgressUpdate, and each later run starts 60 seconds after the previous one ends.
     */
    private val updateRunnable = object : Runnable {
        override fun run() {
            Log.d("NEWAdapter", "Running updateProgressBars. isUpdating: $isUpdating")
            updateProgressBars()
            handler.postDelayed(this, 60000) // Оновлення кожні 60 секунд
        }
    }
    /**
     * Only the old row is rebound, unlike resetArrows, which rebinds every row. If no row was
     * active, nothing is notified.
     */
    fun resetActivePosition() {  // Скидання активної позиції
        val oldPosition = activePosition
        activePosition = RecyclerView.NO_POSITION
        Log.d("MyAdapter", "Resetting active position from: $oldPosition to: $activePosition")
        if (oldPosition != RecyclerView.NO_POSITION) {  // Оновлюємо тільки старий елемент
            notifyItemChanged(oldPosition)
        }
    }
    // Оновлення активної позиції
    fun updateActivePosition(newPosition: Int) {
        // The old and the new rows both get a full rebind without a payload. Passing the current
        // position notifies that row twice, and passing NO_POSITION behaves like
        // resetActivePosition.
        val oldPosition = activePosition
        activePosition = newPosition
        Log.d("MyAdapter", "Old active position: $oldPosition, New active position: $activePosition")

        if (oldPosition != RecyclerView.NO_POSITION) {
            notifyItemChanged(oldPosition)
        }
        if (activePosition != RecyclerView.NO_POSITION) {
            notifyItemChanged(activePosition)
        }
    }

    /**
     * Uses the position the row focus listener last recorded, so focus returns to the last row the
     * user focused. The lookup is posted so pending layout work can finish first.
     */
    fun restoreFocusOnItem(recyclerView: RecyclerView) {
        if (previousFocusedPosition != RecyclerView.NO_POSITION) {
            Log.d("FocusRestore", "Restoring focus on position: $previousFocusedPosition")
            recyclerView.post {
                recyclerView.findViewHolderForAdapterPosition(previousFocusedPosition)?.let {
                    it.itemView.requestFocus()
                    Log.d("FocusRestore", "ViewHolder: $it, Focus requested: ${it.itemView.isFocused}")
                } ?: Log.d("FocusRestore", "ViewHolder is null for position: $previousFocusedPosition")
            }
        } else {
            Log.d("FocusRestore", "Previous focused position is not set")
        }
    }

    fun setPreviousFocusedPosition(position: Int) {
        previousFocusedPosition = position
    }

    fun requestFocusForActiveItem(recyclerView: RecyclerView) {
        // The playing row is found by link. If none matches, for example before setActiveUrl has
        // been called, the first row is targeted.
        val activeIndex = entries.indexOfFirst { it.link == currentActiveUrl }
        val targetPosition = if (activeIndex != -1) activeIndex else 0  // Якщо активний канал не знайдено — фокус на перший

        // Without a LinearLayoutManager the method returns without scrolling or focusing, because
        // scrollToPositionWithOffset needs one.
        val layoutManager = recyclerView.layoutManager as? LinearLayoutManager ?: return

        recyclerView.post {
            // Прокрутка до елемента
            layoutManager.scrollToPositionWithOffset(targetPosition, 0)

            // Треба трохи зачекати, поки ViewHolder створиться
            recyclerView.postDelayed({
                val viewHolder = recyclerView.findViewHolderForAdapterPosition(targetPosition)
                if (viewHolder != null) {
                    val view = viewHolder.itemView
                    // Focusability is forced on before the request, because requestFocus does
                    // nothing on a view that is not focusable.
                    view.isFocusable = true
                    view.isFocusableInTouchMode = true
                    view.requestFocus()
                    Log.d("FocusRequest", "✅ Focus set on index: $targetPosition, isFocused: ${view.isFocused}")
                } else {
                    Log.d("FocusRequest", "⚠️ ViewHolder still null for position: $targetPosition")
                }
            }, 100) // затримка дозволяє ViewHolder з'явитися, бо після scrollToPosition він може не одразу створюватися
        }
    }

    fun focusNextItem(recyclerView: RecyclerView) {
        // The position comes from the RecyclerView's directly focused child. When no row has focus
        // it is NO_POSITION and nothing moves.
        val currentPosition = recyclerView.focusedChild?.let { recyclerView.getChildAdapterPosition(it) } ?: RecyclerView.NO_POSITION

        Log.d("FocusNextItem", "Current focused position: $currentPosition")
        Log.d("FocusNextItem", "Total item count: $itemCount")

        // Focus wraps around: with 5 items and row 4 focused the next position is 0; otherwise it
        // is the current position plus one.
        if (currentPosition != RecyclerView.NO_POSITION) {
            // Перевіряємо, чи не останній елемент
            val nextFocusPosition = if (currentPosition < itemCount - 1) currentPosition + 1 else 0
            Log.d("FocusNextItem", "Next focus position: $nextFocusPosition")

            // scrollToPosition only brings the row on screen. The focus request waits for a post,
            // then makes one more try 100 ms later if the row still has no ViewHolder, and after
            // that it gives up.
            recyclerView.scrollToPosition(nextFocusPosition)
            recyclerView.post {
                val viewHolder = recyclerView.findViewHolderForAdapterPosition(nextFocusPosition)
                if (viewHolder != null) {
                    viewHolder.itemView.requestFocus()
                    Log.d("FocusNextItem", "Focus changed to position: $nextFocusPosition")
                } else {
                    Log.d("FocusNextItem", "ViewHolder is null for position: $nextFocusPosition, retrying...")
                    recyclerView.postDelayed({
                        val retryViewHolder = recyclerView.findViewHolderForAdapterPosition(nextFocusPosition)
                        if (retryViewHolder != null) {
                            retryViewHolder.itemView.requestFocus()
                            Log.d("FocusNextItem", "Focus changed to position: $nextFocusPosition on retry")
                        } else {
                            Log.d("FocusNextItem", "ViewHolder is still null for position: $nextFocusPosition after retry")
                        }
                    }, 100) // Затримка для повторної спроби
                }
            }
        } else {
            Log.d("FocusNextItem", "Already at the last item, focus change prevented")
        }
    }

    fun focusPreviousItem(recyclerView: RecyclerView) {
        val currentPosition = recyclerView.focusedChild?.let { recyclerView.getChildAdapterPosition(it) } ?: RecyclerView.NO_POSITION

        Log.d("FocusPreviousItem", "Current focused position: $currentPosition")
        Log.d("FocusPreviousItem", "Total item count: $itemCount")

        // Any position at or below 0 takes the else branch, and that includes having no focused
        // row, since NO_POSITION is -1. From row 0, or with nothing focused, focus jumps to the
        // last row, for example 4 when there are 5 items.
        if (currentPosition > 0) {
            // Якщо фокус не на першому елементі, змінюємо на попередній елемент
            val previousFocusPosition = currentPosition - 1
            Log.d("FocusPreviousItem", "Previous focus position: $previousFocusPosition")

            recyclerView.scrollToPosition(previousFocusPosition)
            recyclerView.post {
                val viewHolder = recyclerView.findViewHolderForAdapterPosition(previousFocusPosition)
                if (viewHolder != null) {
                    viewHolder.itemView.requestFocus()
                    Log.d("FocusPreviousItem", "Focus changed to position: $previousFocusPosition")
                } else {
                    Log.d("FocusPreviousItem", "ViewHolder is null for position: $previousFocusPosition, retrying...")
                    recyclerView.postDelayed({
                        val retryViewHolder = recyclerView.findViewHolderForAdapterPosition(previousFocusPosition)
                        if (retryViewHolder != null) {
                            retryViewHolder.itemView.requestFocus()
                            Log.d("FocusPreviousItem", "Focus changed to position: $previousFocusPosition on retry")
                        } else {
                            Log.d("FocusPreviousItem", "ViewHolder is still null for position: $previousFocusPosition after retry")
                        }
                    }, 100) // Затримка для повторної спроби
                }
            }
        } else {
            // Якщо фокус на першому елементі, пересовуємо фокус на останній елемент
            val lastPosition = itemCount - 1
            Log.d("FocusPreviousItem", "Already at the first item, moving focus to last item: $lastPosition")

            recyclerView.scrollToPosition(lastPosition)
            recyclerView.post {
                val viewHolder = recyclerView.findViewHolderForAdapterPosition(lastPosition)
                if (viewHolder != null) {
                    viewHolder.itemView.requestFocus()
                    Log.d("FocusPreviousItem", "Focus changed to last position: $lastPosition")
                } else {
                    Log.d("FocusPreviousItem", "ViewHolder is null for last position: $lastPosition, retrying...")
                    recyclerView.postDelayed({
                        val retryViewHolder = recyclerView.findViewHolderForAdapterPosition(lastPosition)
                        if (retryViewHolder != null) {
                            retryViewHolder.itemView.requestFocus()
                            Log.d("FocusPreviousItem", "Focus changed to last position: $lastPosition on retry")
                        } else {
                            Log.d("FocusPreviousItem", "ViewHolder is still null for last position: $lastPosition after retry")
                        }
                    }, 100) // Затримка для повторної спроби
                }
            }
        }
    }

    fun restoreFocus(recyclerView: RecyclerView) {
        // currentFocusPosition starts at NO_POSITION, so nothing happens until
        // setCurrentFocusPosition is called.
        if (currentFocusPosition != RecyclerView.NO_POSITION) {
            // The delayed block reads currentFocusPosition when it runs, so a
            // setCurrentFocusPosition call within those 100 ms changes the target.
            Handler(Looper.getMainLooper()).postDelayed({
                recyclerView.findViewHolderForAdapterPosition(currentFocusPosition)?.let {
                    it.itemView.requestFocus()
                    Log.d("FocusRestore", "Focus restored to position: $currentFocusPosition")
                } ?: Log.d("FocusRestore", "ViewHolder is null for position: $currentFocusPosition")
            }, 100)
        }
    }

    /**
     * Linear search by id that returns the first match or null.
     */
    fun findEntryById(id: String): M3UEntry? = entries.find { it.id == id }

    /**
     * Only the row focus listener in this adapter writes this value, and it is not cleared when
     * focus leaves the list.
     */
    fun retrieveFocusedChannelId(): String? {
        return focusedChannelId
    }

    fun setCurrentFocusPosition(position: Int) {
        currentFocusPosition = position
    }
    /**
     * After 100 ms, focuses the first child of the given category container; this does not involve
     * this adapter's rows.
     */
    fun requestFocusForCategoryItem(categoriesContainer: ViewGroup) {
        Log.d("FocusRequest", "Requesting focus for category item")
        Handler(Looper.getMainLooper()).postDelayed({
            categoriesContainer.getChildAt(0)?.let {
                it.requestFocus()
                Log.d("FocusRequest", "Category View: $it, Focus requested: ${it.isFocused}")
            } ?: Log.d("FocusRequest", "Category View is null")
        }, 100)
    }

    /**
     * Looks up each row view once per inflated row so later binds reuse the references. tvEpgName
     * points at the current-program view, and btnShowSchedule is a TextView whose end drawable is
     * the arrow.
     */
    class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val tvChannelNumber: TextView = view.findViewById(R.id.tvChannelNumber)
        val tvChannelName: TextView = view.findViewById(R.id.tvChannelName)
        val ivTvgLogo: android.widget.ImageView = view.findViewById(R.id.ivTvgLogo) // Use fully qualified name
        val tvEpgName: TextView = view.findViewById(R.id.tvCurrentProgram)
        val progressBar: ProgressBar = view.findViewById(R.id.channelProgressBar)
        val btnShowSchedule: TextView = view.findViewById(R.id.btnShowSchedule)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        // attachToRoot is false because RecyclerView adds the row itself. The parent is still
        // passed so the layout params from item_m3u_entry apply.
        val view = LayoutInflater.from(parent.context).inflate(R.layout.item_m3u_entry, parent, false)
        return ViewHolder(view)

    }

    /**
     * Clears the arrow state and rebinds every row, which also repaints the active backgrounds.
     */
    fun resetArrows() {
        activePosition = RecyclerView.NO_POSITION // Скидаємо активну позицію
        notifyDataSetChanged() // Оновлюємо весь список
    }

    /**
     * Returns the new playing row's index, or -1 if no entry has that link. The old and new
     * playing rows are both fully rebound so updateActiveState repaints them, and activePosition
     * is left untouched.
     */
    fun setActiveUrl(url: String): Int {
        val previousActiveIndex = entries.indexOfFirst { it.link == currentActiveUrl }
        currentActiveUrl = url
        val newActiveIndex = entries.indexOfFirst { it.link == url }

        if (previousActiveIndex != -1) {
            notifyItemChanged(previousActiveIndex)
        }
        if (newActiveIndex != -1) {
            notifyItemChanged(newActiveIndex)
        }
        return newActiveIndex
    }

    fun scheduleProgressUpdate() {
        if (!isUpdating) {
            // post runs the first updateProgressBars pass on the next main-looper turn, not inside
            // this call.
            handler.post(updateRunnable)
            isUpdating = true
            Log.d("NEWAdapter", "scheduleProgressUpdate() called. isUpdating: $isUpdating")
        } else {
            Log.d("NEWAdapter", "Attempt to scheduleProgressUpdate while it's already updating.")
        }
    }

    fun stopProgressUpdate() {
        if (isUpdating) {
            handler.removeCallbacks(updateRunnable)
            isUpdating = false
            Log.d("NEWAdapter", "stopProgressUpdate() called. isUpdating: $isUpdating")
        }
    }

    // Перезапуск оновлення
    fun restartProgressUpdate() {
        // Stopping removes the queued runnable, so the restart gives an immediate refresh pass
        // followed by a fresh 60-second cycle.
        stopProgressUpdate()
        isUpdating = false
        scheduleProgressUpdate()
    }

    /**
     * Ids with a fetch in flight. HashSet.add returns false for an id already present, which both
     * fetch paths use as a claim. The id is removed on Main when its fetch finishes.
     */
    private val updatingEntries = HashSet<String>() // для позначення програм на оновлення

    /**
     * Each entry's case is chosen by its two timestamps, parsed in the device's default time zone.
     * With both present and now more than a minute past the end, the entry is refetched. With both
     * present otherwise, its progress is recomputed, and with either one missing it is refetched.
     * For a programme from 20:00:00 to 21:00:00, at 21:00:30 it is still in the buffer and shows
     * 100, and at 21:01:30 it is refetched.
     */
    fun updateProgressBars() {
        val currentTime = Date()
        val sdf = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault())

        entries.forEachIndexed { index, entry ->
            try {
                // An empty string makes parse throw ParseException; the catch below logs it and
                // the loop moves on to the next entry.
                val startTime = entry.startTime?.let { sdf.parse(it) }
                val endTime = entry.endTime?.let { sdf.parse(it) }
                val bufferTime = 60_000L // 1 хвилина

                if (startTime != null && endTime != null) {
                    val isOutdated = currentTime.after(Date(endTime.time + bufferTime))

                    // An outdated entry whose id is already claimed matches neither branch, so its
                    // row is left as it is until the running fetch ends.
                    if (isOutdated && updatingEntries.add(entry.id)) {
                        // The fetch awaits on IO and switches back to Main before it touches
                        // entries or notifies the adapter.
                        CoroutineScope(Dispatchers.IO).launch {
                            val updatedEntry = fetchEntryDataByIdDebug(entry.id).await()
                            withContext(Dispatchers.Main) {
                                if (updatedEntry != null) {
                                    // The index is looked up again by id because the list may have
                                    // changed during the fetch. A result equal to the current
                                    // entry triggers no rebind.
                                    val updateIndex = entries.indexOfFirst { it.id == entry.id }
                                    if (updateIndex != -1 && updatedEntry != entries[updateIndex]) {
                                        entries[updateIndex] = updatedEntry
                                        // UPDATE_ALL rebinds progress, programme title and active
                                        // state, but leaves number, name and logo as they were.
                                        notifyItemChanged(updateIndex, "UPDATE_ALL")
                                    }
                                }
                                // The id is released whether or not data came back, so the next
                                // pass can try again.
                                updatingEntries.remove(entry.id)
                            }
                        }
                    } else if (!isOutdated){
                        // Both strings are non-null here, because each one parsed to a Date above.
                        val newProgress = calculateProgress(entry.startTime!!, entry.endTime!!)
                        if (entry.progress != newProgress) {
                            // The entry is changed in place, and the row is told through
                            // UPDATE_PROGRESS, which redraws only the bar.
                            entry.progress = newProgress
                            notifyItemChanged(index, "UPDATE_PROGRESS")
                        }
                    }
                } else {
                    // Канал без EPG — оновлюємо дані
                    if (updatingEntries.add(entry.id)) {
                        // Entries lacking either time are refetched on every pass unless a fetch
                        // for them is still running.
                        CoroutineScope(Dispatchers.IO).launch {
                            val updatedEntry = fetchEntryDataByIdDebug(entry.id).await()
                            withContext(Dispatchers.Main) {
                                if (updatedEntry != null) {
                                    val updateIndex = entries.indexOfFirst { it.id == entry.id }
                                    if (updateIndex != -1 && updatedEntry != entries[updateIndex]) {
                                        entries[updateIndex] = updatedEntry
                                        notifyItemChanged(updateIndex, "UPDATE_ALL")
                                    }
                                }
                                updatingEntries.remove(entry.id)
                            }
                        }
                    }
                }
            } catch (e: ParseException) {
                // ParseException is caught before the general Exception so date problems are
                // logged separately; in both cases only this entry is skipped.
                Log.e("MyAdapter", "Помилка парсингу дати для ${entry.title}: ${e.message}")
            } catch (e: Exception) {
                Log.e("MyAdapter", "Неочікувана помилка для ${entry.title}: ${e.message}")
            }
        }
    }

    /**
     * Returns 0 to 100 for how much of the programme has elapsed. It gives 0 before the start or
     * with missing times, a linear share while the programme runs, 100 for the first 60 seconds
     * after the end, and then 0 again. Running from 20:00:00 to 21:00:00 and evaluated at
     * 20:15:00, an elapsed 900000 ms over a total of 3600000 ms gives 25.
     */
    private fun calculateProgress(startTime: String?, endTime: String?): Int {
        if (startTime.isNullOrEmpty() || endTime.isNullOrEmpty()) {
            return 0
        }

        val sdf = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault())
        try {
            val start = sdf.parse(startTime)
            val end = sdf.parse(endTime)
            val current = Date()

            // 1. Програма ще не почалась
            if (current.before(start)) {
                return 0
            }

            // 2. Програма закінчилась
            if (current.after(end)) {
                // 60 секунд буфер після закінчення
                val bufferTime = 60_000L
                val bufferEnd = Date(end.time + bufferTime)

                return if (current.before(bufferEnd)) {
                    // Все ще в буферний період, показуємо 100%
                    100
                } else {
                    // Програма повністю закінчилась, повертаємо 0 для оновлення
                    0
                }
            }

            // 3. Програма триває, розраховуємо звичайний прогрес
            val total = end.time - start.time
            val elapsed = current.time - start.time
            // toInt truncates, so 99.9 becomes 99. If start equals end and now is exactly that
            // instant, 0/0 gives NaN, which toInt turns into 0.
            val progress = (elapsed.toDouble() / total * 100).toInt()

            return progress.coerceIn(0, 100)

        } catch (e: ParseException) {
            e.printStackTrace()
            return 0
        }
    }
    override fun onBindViewHolder(holder: ViewHolder, position: Int, payloads: MutableList<Any>) {
        // Each payload string is applied in the order it was queued, and strings not matched below
        // are ignored. An empty list falls back to the full bind.
        if (payloads.isNotEmpty()) {
            payloads.forEach { payload ->
                when (payload) {
                    "UPDATE_PROGRESS" -> {
                        // Progress is recomputed from the times, not read from entry.progress, so
                        // the bar reflects the current moment.
                        entries[position].let { entry ->
                            val progress = calculateProgress(entry.startTime, entry.endTime)
                            holder.progressBar.progress = progress
                        }
                    }
                    "UPDATE_ACTIVE" -> {
                        // UPDATE_ACTIVE repaints both states: the background follows
                        // currentActiveUrl and the arrow follows activePosition.
                        entries[position].let { entry ->
                            updateActiveState(holder, entry)
                        }
                        val drawableRes = if (position == activePosition) R.drawable.baseline_keyboard_arrow_left_24 else R.drawable.baseline_keyboard_arrow_right_24
                        holder.btnShowSchedule.setCompoundDrawablesWithIntrinsicBounds(0, 0, drawableRes, 0)
                    }
                    "UPDATE_PROGRAM_TITLE" -> {
                        // An empty programme title falls back to groupTitle, as in the full bind.
                        entries[position].let { entry ->
                            // Оновлення тільки назви програми
                            holder.tvEpgName.text = entry.currentProgramTitle?.takeIf { it.isNotEmpty() } ?: entry.groupTitle
                        }
                    }
                    "UPDATE_ALL" -> {
                        entries[position].let { entry ->
                            // Repeat what onBindViewHolder typically does when binding a new item
                            val progress = calculateProgress(entry.startTime, entry.endTime)
                            holder.progressBar.progress = progress
                            holder.tvEpgName.text = entry.currentProgramTitle?.takeIf { it.isNotEmpty() } ?: entry.groupTitle
                            updateActiveState(holder, entry)
                        }
                    }
                }
            }
        } else {
            // No payloads means a full rebind through the two-argument overload.
            onBindViewHolder(holder, position)
        }
    }

    /**
     * Sets every visual of the row. The listeners are set again on each bind so they capture the
     * entry now at this position.
     */
    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val entry = entries[position]

        updateActiveState(holder, entry)

        // Numbers are one-based from the bound position, so position 0 shows 1.
        holder.tvChannelNumber.text = "${position + 1}."
        holder.tvChannelName.text = entry.title
        holder.tvEpgName.text = entry.currentProgramTitle?.takeIf { it.isNotEmpty() } ?: entry.groupTitle
        val imageUrl = entry.tvgLogo
        // A missing logo loads the placeholder directly, and a URL that fails to load also ends on
        // the placeholder through error().
        if (imageUrl.isNullOrEmpty()) {
            Glide.with(context)
                .load(R.drawable.placeholder)
                .into(holder.ivTvgLogo)
        } else {
            Glide.with(context)
                .load(imageUrl)
                .placeholder(R.drawable.placeholder)
                .error(R.drawable.placeholder)
                .into(holder.ivTvgLogo)
        }

        val progress = calculateProgress(entry.startTime, entry.endTime)
        holder.progressBar.progress = progress

        holder.itemView.setOnClickListener {
            onButtonClick(entry)
        }

        val drawableRes = if (position == activePosition) {
            R.drawable.baseline_keyboard_arrow_left_24
        } else {
            R.drawable.baseline_keyboard_arrow_right_24
        }
        holder.btnShowSchedule.setCompoundDrawablesWithIntrinsicBounds(0, 0, drawableRes, 0)

        holder.btnShowSchedule.setOnClickListener {
            if (!allowArrowChange) {
                // Якщо зміна стрілки заборонена, нічого не робимо з position!
            } else {
                // Clicking the arrow of the row that is already active clears it, and any other
                // row becomes active. With row 2 active, clicking row 2 gives NO_POSITION and
                // clicking row 5 gives 5; the previous and new rows each get an UPDATE_ACTIVE
                // payload.
                val previousPosition = activePosition
                activePosition = if (activePosition == position) RecyclerView.NO_POSITION else position
                if (previousPosition != RecyclerView.NO_POSITION) {
                    notifyItemChanged(previousPosition, "UPDATE_ACTIVE")
                }
                if (activePosition != RecyclerView.NO_POSITION) {
                    notifyItemChanged(activePosition, "UPDATE_ACTIVE")
                }
            }
            // завжди генерувати клік!
            onFetchEPGData(entry.id)
            // The listener is optional, so without one only onFetchEPGData runs.
            channelClickListener?.onChannelClick(entry.id, entry.title)
        }

        holder.itemView.setOnFocusChangeListener { _, hasFocus ->
            if (hasFocus) {
                focusedChannelId = entry.id
                // adapterPosition is read when focus arrives rather than captured at bind, so it
                // follows the row if it moves.
                setPreviousFocusedPosition(holder.adapterPosition)
            }
        }
    }
    /**
     * Picks the row background and progress drawable by comparing the entry's link with
     * currentActiveUrl. The else branch resets both because ViewHolders are reused and may still
     * carry the active look from another entry.
     */
    private fun updateActiveState(holder: ViewHolder, entry: M3UEntry) {
        if (entry.link == currentActiveUrl) {
            holder.itemView.background = ContextCompat.getDrawable(context, R.drawable.background_button_active)
            holder.progressBar.progressDrawable = ContextCompat.getDrawable(context, R.drawable.custom_progress_bar_active) // For active
        } else {
            holder.itemView.background = ContextCompat.getDrawable(context, R.drawable.background_button)
            holder.progressBar.progressDrawable = ContextCompat.getDrawable(context, R.drawable.custom_progress_bar) // For inactive
        }
    }

    override fun getItemCount(): Int = entries.size

    /**
     * Replaces the whole list through a diff, so only rows that changed, moved, were added or were
     * removed are rebound. The diff is calculated before entries is cleared, because the callback
     * reads entries as its old list.
     */
    fun updateEntries(newEntries: List<M3UEntry>) {
        val diffCallback = M3UDiffCallback(entries, newEntries)
        val diffResult = DiffUtil.calculateDiff(diffCallback)

        entries.clear()
        entries.addAll(newEntries)

        diffResult.dispatchUpdatesTo(this)
    }

    /**
     * Rows count as the same channel when their ids match, and need a rebind when the entries are
     * unequal by equals. With no getChangePayload override, changed rows get a full bind.
     */
    class M3UDiffCallback(
        private val oldList: List<M3UEntry>,
        private val newList: List<M3UEntry>
    ) : DiffUtil.Callback() {
        override fun getOldListSize(): Int = oldList.size
        override fun getNewListSize(): Int = newList.size

        override fun areItemsTheSame(oldItemPosition: Int, newItemPosition: Int): Boolean {
            return oldList[oldItemPosition].id == newList[newItemPosition].id
        }

        override fun areContentsTheSame(oldItemPosition: Int, newItemPosition: Int): Boolean {
            return oldList[oldItemPosition] == newList[newItemPosition]
        }
    }

    /**
     * Optional hook that receives the channel's id and title after every arrow click, whether or
     * not the arrow state changed.
     */
    interface ChannelClickListener {
        fun onChannelClick(channelId: String, channelName: String)
    }
}
