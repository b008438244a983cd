package com.midalix.tv

/**
 * File-level state shared by every user of this package.
 */
var entries: List<M3UEntry> = emptyList()

var currentChannelIndex: Int = 0
