/*
 * Immutable value pairing a program title with its progress integer.
 */
package com.midalix.tv

data class ProgramInfo(
    val title: String,
    val progress: Int // прогресс программы
)
