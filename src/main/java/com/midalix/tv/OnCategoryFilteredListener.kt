/*
 * Single-method callback contract that passes a category string to its implementer.
 */
package com.midalix.tv

interface OnCategoryFilteredListener {
    fun onCategoryFiltered(category: String)
}
