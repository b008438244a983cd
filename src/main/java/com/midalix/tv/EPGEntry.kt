/*
 * Gson maps the JSON keys time, time_to, descr and ch_id onto these differently named properties;
 * every field, including duration, stays a String.
 */
package com.midalix.tv

import com.google.gson.annotations.SerializedName

data class EPGEntry(
    @SerializedName("id") val id: String,
    @SerializedName("time") val startTime: String,
    @SerializedName("time_to") val endTime: String,
    @SerializedName("name") val name: String,
    @SerializedName("duration") val duration: String,
    @SerializedName("descr") val description: String,
    @SerializedName("ch_id") val channelId: String
)
