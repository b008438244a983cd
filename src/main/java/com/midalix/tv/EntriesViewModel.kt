/*
 * Holds the channel list, its category-filtered view, a loading flag and one channel's programme
 * guide, and fills them from JSON sent by a single HTTP API host. Creating the ViewModel starts
 * fetchData, which loads the channel list and then re-applies the saved category so that
 * filteredEntries is rebuilt from it. fetchEntryDataById and its suspending variant request one
 * channel and copy its start time, end time and current programme title into the matching entry of
 * the list, then filter again. Each request is a blocking OkHttp call on the IO dispatcher, parsed
 * with Gson. A failure ends by clearing the loading flag, returning null or, for the guide,
 * posting an empty list.
 */
package com.midalix.tv

import android.util.Log
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response

class EntriesViewModel : ViewModel() {

    private val gson: Gson = Gson()
    private val client: OkHttpClient = OkHttpClient()
    /**
     * The list as parsed from the server, which filterDataByCategory reads to build
     * filteredEntries.
     */
    private val _entries = MutableLiveData<List<M3UEntry>>()
    val entries: LiveData<List<M3UEntry>> get() = _entries
    /**
     * Written only with postValue from the IO coroutine in fetchEPGData.
     */
    val epgEntries = MutableLiveData<List<EPGEntry>>()
    private val _isLoading = MutableLiveData<Boolean>()
    val isLoading: LiveData<Boolean> get() = _isLoading


    val currentProgramInfo = MutableLiveData<ProgramInfo>()

    /**
     * Uses setValue, so it has to be called on the main thread.
     */
    fun updateCurrentProgramInfo(title: String, progress: Int) {
        currentProgramInfo.value = ProgramInfo(title, progress)
    }


    /**
     * The server answers with a JSON object keyed by channel id, for example {"42":[...]} for id
     * 42. Only the list under the requested id is posted, and a missing key gives an empty list.
     * isLoading is not changed here.
     */
    fun fetchEPGData(channelId: String) {
        viewModelScope.launch(Dispatchers.IO) {
            try {
                val request = Request.Builder()
                    .url("http://api.streaming.example/tvapi.php?q=epg&id=$channelId")
                    .build()

                Log.d("fetchEPGData", "Requesting EPG data for channelId: $channelId")
                val response: Response = client.newCall(request).execute()

                // The response is closed before the throw, and the catch below then handles it
                // like any other failure.
                if (!response.isSuccessful) throw Exception("Unexpected code $response").also { response.close() }

                val responseBody = response.body?.string()

                val typeToken = object : TypeToken<Map<String, List<EPGEntry>>>() {}.type
                val epgDataMap: Map<String, List<EPGEntry>> = Gson().fromJson(responseBody, typeToken)

                val epgData = epgDataMap[channelId] ?: emptyList()
                Log.d("fetchEPGData", "EPG data fetched for channelId: $channelId, Data: $epgData")

                epgEntries.postValue(epgData)
            } catch (e: Exception) {
                Log.e("fetchEPGData", "Error fetching EPG data", e)
                // The guide of the channel asked before is not left standing for this one.
                epgEntries.postValue(emptyList())
                e.printStackTrace()
            }
        }
    }

    /**
     * Kept so that each reload can apply the last chosen category again. The starting value is the
     * name that filterDataByCategory treats as no filter.
     */
    private var currentCategory: String = "Всі канали"

    /**
     * Filters whatever _entries holds at call time. For groupTitles News, Sport, News and category
     * News, two entries are posted. With no list loaded yet, an empty list is posted. postValue
     * lets any thread call it.
     */
    fun filterDataByCategory(category: String) {
        currentCategory = category // Зберігаємо поточну категорію
        val filteredList = if (category == "Всі канали") {
            _entries.value ?: emptyList()
        } else {
            _entries.value?.filter { it.groupTitle == category } ?: emptyList()
        }
        _filteredEntries.postValue(filteredList)
    }

    private fun applyCurrentFilter() {
        filterDataByCategory(currentCategory)
    }

    /**
     * Declared before the init block, so this field, _isLoading and currentCategory are all
     * initialised before fetchData runs.
     */
    private val _filteredEntries = MutableLiveData<List<M3UEntry>>()
    val filteredEntries: LiveData<List<M3UEntry>> get() = _filteredEntries

    /**
     * setValue in fetchData means the ViewModel must be created on the main thread.
     */
    init {
        fetchData()
    }

    fun fetchData() {
        // setValue runs on the caller's thread before the coroutine starts, so observers see
        // loading at once.
        _isLoading.value = true
        viewModelScope.launch(Dispatchers.IO) {
            try {
                val request = Request.Builder()
                    .url("http://api.streaming.example/tvapi.php?q=ch")
                    .build()
                val response: Response = client.newCall(request).execute()

                if (!response.isSuccessful) throw Exception("Unexpected code $response").also { response.close() }

                val responseData = response.body?.string()
                val itemType = object : TypeToken<List<M3UEntry>>() {}.type
                val entriesList: List<M3UEntry> = gson.fromJson(responseData, itemType)

                // Виконуємо основні операції на головному потоці
                withContext(Dispatchers.Main) {
                    // The list is stored with setValue before filtering, because
                    // filterDataByCategory reads _entries.value and must see the new list.
                    _entries.value = entriesList
                    _isLoading.value = false
                    applyCurrentFilter() // Виклик з головного потоку
                }
            } catch (e: Exception) {
                withContext(Dispatchers.Main) {
                    _isLoading.value = false
                }
                e.printStackTrace()
            }
        }
    }

    /**
     * Passes the refreshed entry to callback on the main thread. callback is not called when the
     * id is not in the list or the request fails. Only the first element of the returned list is
     * used. An empty list makes first() throw, which the catch logs.
     */
    fun fetchEntryDataById(channelId: String, callback: (M3UEntry) -> Unit) {
        _isLoading.value = true
        viewModelScope.launch(Dispatchers.IO) {
            try {
                val request = Request.Builder()
                    .url("http://api.streaming.example/tvapi.php?q=ch&id=$channelId")
                    .build()
                val response: Response = client.newCall(request).execute()

                if (!response.isSuccessful) throw Exception("Unexpected code $response").also { response.close() }

                val responseData = response.body?.string()
                val itemType = object : TypeToken<List<M3UEntry>>() {}.type
                val updatedEntry: List<M3UEntry> = gson.fromJson(responseData, itemType)

                withContext(Dispatchers.Main) {
                    // Шукаємо канал в поточному списку
                    val currentEntries = _entries.value?.toMutableList() ?: mutableListOf()
                    // toMutableList copies only the list, so the apply below changes the same
                    // entry object that the previous list also holds.
                    val index = currentEntries.indexOfFirst { it.id == channelId }
                    if (index != -1) {
                        // Канал знайдено, оновлюємо його дані
                        val updatedChannel = updatedEntry.first()



                        // Оновлюємо лише потрібні поля
                        currentEntries[index].apply {
                            startTime = updatedChannel.startTime
                            endTime = updatedChannel.endTime
                            currentProgramTitle = updatedChannel.currentProgramTitle
                        }

                        // Публікуємо оновлений список
                        _entries.postValue(currentEntries)
                        // postValue has not yet replaced _entries.value at this point. Because the
                        // entry was changed in place, the filtered list still shows the new
                        // fields.
                        applyCurrentFilter()
                        callback(currentEntries[index])
                    } else {
                        // Канал з вказаним ID не знайдено
                        Log.d("EntriesViewModel", "Канал з ID $channelId не знайдено.")
                    }

                    _isLoading.postValue(false)
                }
            } catch (e: Exception) {
                withContext(Dispatchers.Main) {
                    _isLoading.postValue(false)
                }
                Log.e("EntriesViewModel", "Error fetching entry data: ", e)
            }
        }
    }




    /**
     * Locked only in fetchEntryDataByIdDebug, around posting the updated list.
     */
    val mutex = Mutex()

    /**
     * Returns the refreshed entry instead of taking a callback. It returns null for an empty
     * server list, an id that is not in the current list, or any failure. All the work after the
     * request, including the lookup and filtering, runs on the IO dispatcher, so each LiveData
     * write uses postValue.
     */
    suspend fun fetchEntryDataByIdDebug(channelId: String): M3UEntry? {
        _isLoading.postValue(true)

        return withContext(Dispatchers.IO) {
            try {
                val request = Request.Builder()
                    .url("http://api.streaming.example/tvapi.php?q=ch&id=$channelId")
                    .build()
                val response: Response = client.newCall(request).execute()

                if (!response.isSuccessful) throw Exception("Unexpected code $response").also { response.close() }

                val responseData = response.body?.string()
                Log.d("EntriesViewModelDebug", "Response body: $responseData")

                val itemType = object : TypeToken<List<M3UEntry>>() {}.type
                val updatedEntry: List<M3UEntry> = gson.fromJson(responseData, itemType)

                Log.d("EntriesViewModelDebug", "Fetched data for channelId: $channelId, Data: $updatedEntry")

                if (updatedEntry.isEmpty()) {
                    Log.d("EntriesViewModelDebug", "Received empty list for channelId: $channelId")
                    _isLoading.postValue(false)
                    return@withContext null
                }

                val currentEntries = _entries.value?.toMutableList() ?: mutableListOf()
                val index = currentEntries.indexOfFirst { it.id == channelId }

                if (index != -1) {
                    val updatedChannel = updatedEntry.first()
                    val currentEntry = currentEntries[index].copy().apply {
                        // Null fields from the server are stored as empty strings. For example, a
                        // missing endTime becomes "".
                        startTime = updatedChannel.startTime ?: ""
                        endTime = updatedChannel.endTime ?: ""
                        currentProgramTitle = updatedChannel.currentProgramTitle ?: ""
                    }
                    currentEntries[index] = currentEntry

                    mutex.withLock {
                        _entries.postValue(currentEntries)
                    }

                    _isLoading.postValue(false)
                    // This can run off the main thread because filterDataByCategory publishes its
                    // result with postValue.
                    applyCurrentFilter()
                    return@withContext currentEntry
                } else {
                    Log.d("EntriesViewModelDebug", "Канал з ID $channelId не знайдено.")
                    _isLoading.postValue(false)
                    return@withContext null
                }

            } catch (e: Exception) {
                Log.e("EntriesViewModelDebug", "Error fetching entry data: ", e)
                _isLoading.postValue(false)
                return@withContext null
            }
        }
    }




}
