/*
 * Wraps a nullable-argument function as a LiveData Observer. Equality and hashing follow the
 * wrapped function, so two wrappers around the same function instance compare equal.
 */
package com.midalix.tv

import androidx.lifecycle.Observer

class ObserverAdapter<T>(private val function: (T?) -> Unit) : Observer<T> {
    override fun onChanged(value: T) {
        function(value)
    }

    override fun equals(other: Any?): Boolean {
        return other is ObserverAdapter<*> && function == other.function
    }

    override fun hashCode(): Int {
        return function.hashCode()
    }
}
