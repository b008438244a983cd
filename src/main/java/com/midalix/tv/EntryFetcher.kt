/*
 * Suspends while the fragment's entriesViewModel fetches the entry for the stored channel id.
 */
package com.midalix.tv

class EntryFetcher(private val fragment: BaseFragment, private val channelId: String) {
    suspend operator fun invoke(): M3UEntry? {
        return fragment.entriesViewModel.fetchEntryDataByIdDebug(channelId)
    }
}
