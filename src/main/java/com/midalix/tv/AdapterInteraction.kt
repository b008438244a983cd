/*
 * A single-method callback contract asking the implementer to reset its icons.
 */
package com.midalix.tv

interface AdapterInteraction {
    fun resetIcons()
}
