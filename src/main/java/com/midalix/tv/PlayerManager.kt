/*
 * Plays IPTV channel links from a list of M3UEntry values in an ExoPlayer bound to a PlayerView,
 * and reports each ready channel to a PlayerManagerListener. The navigation methods set
 * currentChannelIndex, hand the link to playVideo, save it to SharedPreferences, sync the index
 * and notify the listener. playVideo attaches a one-shot Player.Listener: on READY it starts
 * playback, picks an audio language and reports the channel; on error it retries the same link,
 * then rebuilds the player. A minute-long loop started at construction restarts the current link
 * when the player sits idle or ended. retryCount, currentVideoUrl and isRestoringConnection are
 * shared between these paths, and the coroutines run on the main dispatcher.
 */
package com.midalix.tv

import android.content.Context
import android.content.SharedPreferences
import android.media.MediaCodecList
import android.net.Uri
import android.util.Log
import android.view.View
import android.widget.ProgressBar
import androidx.media3.common.C
import androidx.media3.common.MediaItem
import androidx.media3.common.MimeTypes
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.trackselection.DefaultTrackSelector
import androidx.media3.ui.PlayerView
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Constructing an instance already builds the player and starts the idle check, so no separate
 * start call is needed.
 */
class PlayerManager(
    private val context: Context,
    private val playerView: PlayerView,
    private val progressBar: ProgressBar,
    private val listener: PlayerManagerListener
) {
    /**
     * Counts consecutive failed loads. It is reset only on READY or once the limit is hit, so it
     * carries over when a different link starts loading.
     */
    private var retryCount = 0
    private val maxRetries = 3
    private var player: ExoPlayer? = null
    /**
     * When true, playVideo reloads even the link it already holds; playVideo clears it before
     * loading.
     */
    private var isRestoringConnection = false
    private var entries: List<M3UEntry> = emptyList()
    /**
     * The last link handed to the player, set only once its listener is attached; playVideo
     * compares against it to skip repeated loads of the same link.
     */
    private var currentVideoUrl: String? = null
    private var currentPlayerUrl: String? = null
    private val sharedPreferences: SharedPreferences = context.getSharedPreferences("PlayerPreferences", Context.MODE_PRIVATE)
    private val channelScope = CoroutineScope(Dispatchers.Main)
    private var channelJob: Job? = null
    private var retryJob: Job? = null
    private var checkPlaybackJob: Job? = null
    /**
     * Holds the latest load's listener so the next load can detach it.
     */
    private var playbackListener: Player.Listener? = null
    /**
     * Position in entries used by the navigation methods; replacing the list does not clamp it.
     */
    private var currentChannelIndex: Int = 0

    init {
        initializePlayer()
        startCheckPlaybackTimer()
    }

    fun isRestoringConnection(): Boolean = isRestoringConnection
    fun setRestoringConnection(restoring: Boolean) {
        isRestoringConnection = restoring
    }

    fun getEntries(): List<M3UEntry> = entries
    fun setEntries(newEntries: List<M3UEntry>) {
        entries = newEntries
    }

    fun getCurrentChannelIndex(): Int = currentChannelIndex
    fun setCurrentChannelIndex(index: Int) {
        currentChannelIndex = index
    }

    private fun initializePlayer() {
        // The preferred audio MIME types are tried in the listed order, so AAC wins when a stream
        // offers several formats.
        val trackSelector = DefaultTrackSelector(context)
        trackSelector.setParameters(
            trackSelector.buildUponParameters().setPreferredAudioMimeTypes(
                MimeTypes.AUDIO_AAC, MimeTypes.AUDIO_MPEG, MimeTypes.AUDIO_VORBIS,
                MimeTypes.AUDIO_MPEG_L2, MimeTypes.AUDIO_FLAC, MimeTypes.AUDIO_OPUS,
                MimeTypes.AUDIO_AMR_NB, MimeTypes.AUDIO_AMR_WB, MimeTypes.AUDIO_AC3, MimeTypes.AUDIO_E_AC3
            )
        )

        // The controller is hidden, so the view shows only video and switching goes through the
        // methods here.
        player = ExoPlayer.Builder(context)
            .setTrackSelector(trackSelector)
            .build()
            .also {
                playerView.player = it
                playerView.useController = false
            }

        // Logs every decoder available on the device together with its supported types
        val mediaCodecList = MediaCodecList(MediaCodecList.ALL_CODECS)
        mediaCodecList.codecInfos.forEach { codecInfo ->
            if (!codecInfo.isEncoder) {
                codecInfo.supportedTypes.forEach { type ->
                    Log.d("CodecInfo", "Кодек: ${codecInfo.name}, Підтримуваний тип: $type")
                }
            }
        }
    }

    /**
     * Returns the first entry with that link, or null when none matches or the list is empty.
     */
    fun getCurrentChannelIdByUrl(link: String): String? = entries.find { it.link == link }?.id
    fun getCurrentChannelNameByUrl(link: String): String? = entries.find { it.link == link }?.title

    /**
     * A repeat call with the same link is ignored unless isRestoringConnection is set. If the
     * player is null after releasePlayer, only the progress bar is shown and currentVideoUrl stays
     * as it was.
     */
    fun playVideo(url: String) {
        if (url != currentVideoUrl || isRestoringConnection) {
            isRestoringConnection = false
            // A retry still pending for the link played before is dropped with the new load.
            retryJob?.cancel()
            progressBar.visibility = View.VISIBLE
            val mediaItem = MediaItem.fromUri(Uri.parse(url))

            player?.apply {
                // Stopping first halts the old stream before the new item replaces it.
                stop()
                // The previous load's listener goes with it, so it can neither retry nor report its
                // link once another one is loading.
                playbackListener?.let { removeListener(it) }
                setMediaItem(mediaItem)
                prepare()
                // A new listener is added on every load; it removes itself on the first READY or
                // error, or when the next load starts.
                addListener(object : Player.Listener {
                    override fun onPlaybackStateChanged(state: Int) {
                        when (state) {
                            Player.STATE_IDLE -> Log.d("PlayerManager", "Програвач неактивний")
                            Player.STATE_BUFFERING -> Log.d("PlayerManager", "Буферизація")
                            Player.STATE_READY -> {
                                progressBar.visibility = View.GONE
                                // Playback is turned on only once READY, so the stream starts
                                // after buffering.
                                playWhenReady = true
                                removeListener(this)
                                // Reports the link captured for this load, not whatever
                                // currentVideoUrl holds later.
                                notifyChannelChange(url)
                                retryCount = 0
                                Log.d("PlayerManager", "Готовий до відтворення")
                                val tracks = currentTracks
                                tracks.groups.forEach { trackGroup ->
                                    for (i in 0 until trackGroup.length) {
                                        val format = trackGroup.getTrackFormat(i)
                                        if (MimeTypes.isAudio(format.sampleMimeType)) {
                                            val language = format.language ?: "Невідомо"
                                            Log.d("PlayerManager", "Аудіо доріжка: ${format.sampleMimeType}, Мова: $language")
                                        }
                                    }
                                }
                                // The language is chosen here because the stream's tracks are
                                // known only once it is ready.
                                setAudioTrackToPreferredLanguage(this@apply)
                            }
                            Player.STATE_ENDED -> Log.d("PlayerManager", "Відтворення завершено")
                        }
                    }

                    override fun onPlayerError(error: PlaybackException) {
                        removeListener(this)
                        val cause = error.cause?.toString() ?: "Невідомо"
                        val errorMessage = error.message ?: "Додаткового повідомлення про помилку немає"
                        Log.e("PlayerManager", "Помилка відтворення: $errorMessage, Причина: $cause")
                        progressBar.visibility = View.GONE

                        // With maxRetries 3, the first three errors retry after 2 s with the
                        // counter at 1, 2 and 3; a fourth error finds 3, resets the counter and
                        // rebuilds the player.
                        if (retryCount < maxRetries) {
                            retryCount++
                            Log.d("PlayerManager", "Retrying to play video (attempt $retryCount/$maxRetries)")
                            retryJob = channelScope.launch {
                                delay(2000)
                                // Setting the flag lets the reload get past the same-link check in
                                // playVideo.
                                isRestoringConnection = true
                                playVideo(url)
                            }
                        } else {
                            Log.e("PlayerManager", "Exceeded maximum retry attempts. Reinitializing player.")
                            retryCount = 0
                            reinitializeAndPlayVideo(url)
                        }
                    }
                }.also { playbackListener = it })
                currentVideoUrl = url
            }
        }
    }

    private fun notifyChannelChange(url: String) {
        // Cancelling the previous job leaves only the latest READY to report. When the link is not
        // in entries, the listener gets no call.
        channelJob?.cancel()
        channelJob = channelScope.launch {
            val channelId = getCurrentChannelIdByUrl(url)
            channelId?.let {
                listener.updateAdapterForDataChannel(url, it)
            }
        }
    }

    /**
     * Releases and rebuilds the player, then forces a reload of the link even if it matches
     * currentVideoUrl.
     */
    fun reinitializeAndPlayVideo(url: String) {
        player?.release()
        player = null
        initializePlayer()
        // The idle check stopped with releasePlayer starts again with the rebuilt player.
        if (checkPlaybackJob?.isActive != true) startCheckPlaybackTimer()
        isRestoringConnection = true
        playVideo(url)
    }

    fun getCurrentVideoUrl(): String? = currentVideoUrl

    fun pausePlayer() {
        player?.pause()
    }

    fun resumePlayer() {
        player?.play()
    }

    /**
     * After this, playVideo no longer reaches a player until reinitializeAndPlayVideo builds a new
     * one.
     */
    fun releasePlayer() {
        player?.release()
        player = null
        checkPlaybackJob?.cancel()
    }

    /**
     * Writes to the same PlayerPreferences file that getLastPlayedVideoUrl reads; apply() commits
     * the edit asynchronously.
     */
    fun saveLastPlayedVideoUrl(url: String) {
        val sharedPreferences = context.getSharedPreferences("PlayerPreferences", Context.MODE_PRIVATE)
        sharedPreferences.edit().putString("lastPlayedVideoUrl", url).apply()
        Log.d("Work", "Зберегти URL: $currentChannelIndex $url")
    }

    fun setCurrentChannelByUrl(url: String) {
        // An index that already points at this link stays, so with duplicate links the one just
        // chosen by the navigation methods is kept; else the first matching index wins.
        val index = entries.indexOfFirst { it.link == url }
        // With entries [a, b, a] and the index set to 2 by playNextChannel, indexOfFirst gives 0
        // but entries[2] already has link a, so the index stays 2.
        if (index != -1 && entries.getOrNull(currentChannelIndex)?.link != url) {
            currentChannelIndex = index
            Log.d("Work", "новий індекс: $currentChannelIndex $index")
        }
    }

    /**
     * Reads through the context passed in, not the constructor's; returns null when nothing was
     * saved yet.
     */
    fun getLastPlayedVideoUrl(context: Context): String? {
        val sharedPreferences = context.getSharedPreferences("PlayerPreferences", Context.MODE_PRIVATE)
        return sharedPreferences.getString("lastPlayedVideoUrl", null)
    }

    /**
     * Replaces the list in the same way as setEntries, with no check of currentChannelIndex.
     */
    fun updateEntries(newEntries: List<M3UEntry>) {
        entries = newEntries
    }

    /**
     * The index moves first, then the link is played, saved and synced, and the listener is told
     * last. With 5 entries and the index at 4, the next index is (4 + 1) % 5 = 0.
     */
    fun playNextChannel() {
        if (entries.isNotEmpty()) {
            currentChannelIndex = (currentChannelIndex + 1) % entries.size
            val nextChannelUrl = entries[currentChannelIndex].link
            playVideo(nextChannelUrl)
            Log.d("PlayerManager", "Відтворити наступний канал: $currentChannelIndex")
            saveLastPlayedVideoUrl(nextChannelUrl)
            setCurrentChannelByUrl(nextChannelUrl)
            listener.updateActiveChannel(nextChannelUrl)
        } else {
            Log.d("buttonChannel", "playNextChannel")
        }
    }

    fun playPreviousChannel() {
        if (entries.isNotEmpty()) {
            // Wraps around: with 5 entries and the index at 0, the previous index is 4.
            currentChannelIndex = if (currentChannelIndex - 1 < 0) entries.size - 1 else currentChannelIndex - 1
            val previousChannelUrl = entries[currentChannelIndex].link
            playVideo(previousChannelUrl)
            Log.d("PlayerManager", "Відтворити попередній канал: $currentChannelIndex")
            saveLastPlayedVideoUrl(previousChannelUrl)
            setCurrentChannelByUrl(previousChannelUrl)
            listener.updateActiveChannel(previousChannelUrl)
        } else {
            Log.d("buttonChannel", "playPreviousChannel")
        }
    }

    fun playChannelByIndex(index: Int) {
        // An index outside entries is only logged; the index and playback stay unchanged.
        if (index in entries.indices) {
            currentChannelIndex = index
            val channelUrl = entries[index].link
            playVideo(channelUrl)
            Log.d("PlayerManager", "Playing channel by index: $currentChannelIndex")
            saveLastPlayedVideoUrl(channelUrl)
            setCurrentChannelByUrl(channelUrl)
            listener.updateActiveChannel(channelUrl)
        } else {
            Log.d("PlayerManager", "Invalid channel index: $index")
        }
    }

    /**
     * A ViewPropertyAnimator starts on its own without start(); completion runs once alpha reaches
     * 0 after 500 ms.
     */
    fun fadeOutCurrentVideo(completion: () -> Unit) {
        playerView.animate()
            .alpha(0f)
            .setDuration(500)
            .withEndAction { completion() }
    }

    /**
     * The start action resets alpha to 0 so the fade always runs from fully transparent.
     */
    fun fadeInNextVideo() {
        playerView.animate()
            .alpha(1f)
            .setDuration(500)
            .withStartAction { playerView.alpha = 0f }
            .withEndAction {}
            .start()
    }

    /**
     * Saves the choice and reapplies it at once to the stream that is playing.
     */
    fun setPreferredLanguage(language: String) {
        sharedPreferences.edit().putString("preferred_language", language).apply()
        applyPreferredAudioTrack()
    }

    private fun setAudioTrackToPreferredLanguage(player: ExoPlayer) {
        val preferredLanguage = sharedPreferences.getString("preferred_language", null)
        // The cast holds because initializePlayer always builds the player with a
        // DefaultTrackSelector.
        val trackSelector = player.trackSelector as DefaultTrackSelector
        val parametersBuilder = trackSelector.parameters.buildUpon()
        val availableLanguages = mutableListOf<String>()

        player.currentTracks.groups.forEach { group ->
            if (group.type == C.TRACK_TYPE_AUDIO) {
                for (i in 0 until group.length) {
                    val format = group.getTrackFormat(i)
                    format.language?.let { availableLanguages.add(it) }
                }
            }
        }

        // Priority: the saved language if the stream has it, then uk, ru, en, then the first
        // available language
        val selectedLanguage = when {
            preferredLanguage != null && preferredLanguage in availableLanguages -> preferredLanguage
            "uk" in availableLanguages -> "uk"
            "ru" in availableLanguages -> "ru"
            "en" in availableLanguages -> "en"
            else -> availableLanguages.firstOrNull() ?: "uk"
        }

        // When no audio track carries a language tag, the list is empty and "uk" is set;
        // setParameters applies the choice to the current stream's track selection.
        parametersBuilder.setPreferredAudioLanguage(selectedLanguage)
        trackSelector.setParameters(parametersBuilder)
        Log.d("PlayerManager", "Аудіо доріжка встановлена на: $selectedLanguage")
    }

    /**
     * Unlike reinitializeAndPlayVideo, this does not restart the idle check, since the check
     * itself calls it.
     */
    private fun restartChannel(url: String) {
        player?.release()
        initializePlayer()
        isRestoringConnection = true
        playVideo(url)
    }

    // Every minute restarts the current channel if the player is idle or has ended
    private fun startCheckPlaybackTimer() {
        // The loop is kept in checkPlaybackJob and ends with releasePlayer.
        checkPlaybackJob = CoroutineScope(Dispatchers.Main).launch {
            while (true) {
                // The wait comes first, so the first check runs a minute after the loop starts.
                delay(60000)
                // ExoPlayer also goes idle after a playback error, so a link whose retries have
                // run out can be restarted here.
                if (player?.playbackState == Player.STATE_IDLE || player?.playbackState == Player.STATE_ENDED) {
                    Log.d("PlayerManager", "Перезапуск каналу через бездіяльність")
                    // When nothing has played yet, there is nothing to restart.
                    currentVideoUrl?.let { restartChannel(it) }
                }
            }
        }
    }

    /**
     * The saved language, default "uk", is set only when a current audio track has exactly that
     * tag; otherwise the parameters are rebuilt unchanged and the earlier preference stays. The
     * break leaves only the inner loop, so a later matching group sets the same value again.
     */
    fun applyPreferredAudioTrack() {
        player?.let { player ->
            val preferredLanguage = sharedPreferences.getString("preferred_language", "uk") ?: "uk"
            val trackSelector = player.trackSelector as DefaultTrackSelector
            val parametersBuilder = trackSelector.parameters.buildUpon()

            player.currentTracks.groups.forEach { group ->
                if (group.type == C.TRACK_TYPE_AUDIO) {
                    for (i in 0 until group.length) {
                        val format = group.getTrackFormat(i)
                        val language = format.language
                        if (language != null && language == preferredLanguage) {
                            parametersBuilder.setPreferredAudioLanguage(preferredLanguage)
                            break
                        }
                    }
                }
            }

            trackSelector.setParameters(parametersBuilder)
            Log.d("PlayerManager", "Audio track set to preferred language: $preferredLanguage")
        }
    }
}
