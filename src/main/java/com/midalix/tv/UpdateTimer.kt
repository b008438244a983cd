/*
 * Runs a suspend action repeatedly on the main dispatcher, pausing interval milliseconds after
 * each run, until stop cancels the loop.
 */
package com.midalix.tv

import android.util.Log
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

class UpdateTimer(
    private val interval: Long,
    private val action: suspend () -> Unit
) {
    private var job: Job? = null

    fun start() {
        // Cancelling any prior job first keeps a restart from leaving two loops running.
        job?.cancel()
        job = CoroutineScope(Dispatchers.Main).launch {
            while (isActive) {
                Log.d("UpdateTimer", "Timer action executed") // Логирование для отладки
                action()
                // The pause begins only after action returns, so each cycle lasts action time plus
                // interval.
                delay(interval)
            }
        }
        Log.d("UpdateTimer", "Timer started") // Логирование для отладки
    }

    fun stop() {
        job?.cancel() // Остановить корутину
        Log.d("UpdateTimer", "Timer stopped") // Логирование для отладки
    }
}
