/*
 * Fills a null startTime or endTime on the entry in place with an empty string, then forwards it;
 * a null entry passes through unchanged.
 */
package com.midalix.tv

// Визначимо клас для обгортки функції
class DisplayEntryCallback(private val callback: (M3UEntry?) -> Unit) : (M3UEntry?) -> Unit {
    override fun invoke(newData: M3UEntry?) {
        newData?.apply {
            startTime = startTime ?: ""
            endTime = endTime ?: ""
        }
        callback(newData)
    }
}
