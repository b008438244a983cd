/*
 * Holds one entry decoded from JSON by Gson, where SerializedName maps keys such as url, logo and
 * cat onto differently named Kotlin properties.
 */
package com.midalix.tv

import com.google.gson.annotations.SerializedName

/**
 * Progress and the two Boolean flags have no SerializedName, so Gson matches them by their
 * property names; every property is a var, so an entry can be changed after parsing.
 */
data class M3UEntry(
    @SerializedName("id") var id: String,
    @SerializedName("name") var title: String = "",
    @SerializedName("url") var link: String = "",
    @SerializedName("logo") var tvgLogo: String = "",
    @SerializedName("cat") var groupTitle: String = "",
    var progress: Int = 0,
    @SerializedName("epg_name") var currentProgramTitle: String? = null,
    var isButtonVisible: Boolean = false,
    @SerializedName("time") var startTime: String? = null,
    @SerializedName("time_to") var endTime: String? = null,
    @SerializedName("duration") var duration: String? = null,
    @SerializedName("descr") var description: String? = null,
    @SerializedName("epg_id") var epgId: String? = null,
    @SerializedName("cat_id") var categoryId: String = "",
    var isScheduleButtonClicked: Boolean = false
)
