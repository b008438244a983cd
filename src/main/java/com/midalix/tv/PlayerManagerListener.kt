/*
 * Callback contract passing channel URLs, a channel id and a scroll position to its implementer.
 */
package com.midalix.tv

interface PlayerManagerListener {
    fun updateActiveChannel(url: String)
    fun scrollToPosition(position: Int)
    fun updateAdapterForDataChannel(url: String, channelId: String)
    fun updateAdapterForActiveChannel(url: String)

}
