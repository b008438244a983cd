/*
 * A callback contract receiving a status text with an integer progress value.
 */
package com.midalix.tv

interface LoadingStatusListener {
    fun updateLoadingStatus(status: String, progress: Int)
}
