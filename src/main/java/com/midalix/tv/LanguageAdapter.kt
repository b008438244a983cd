/*
 * Shows language labels in a simple list, tinting the row whose code matches the stored preferred
 * language.
 */
package com.midalix.tv

import android.content.Context
import android.graphics.Color
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.TextView

/**
 * displayLanguages and languages must align index by index, since position reads both.
 */
class LanguageAdapter(
    displayLanguages: Array<String>,
    private val portraitFragment: PortraitFragment,
    private val languages: Array<String>,
    context: Context
) : ArrayAdapter<String>(
    context,
    android.R.layout.simple_list_item_1,
    displayLanguages
) {
    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        val view = super.getView(position, convertView, parent) as TextView
        // Read per row on each getView, so refreshed rows follow preference changes; absent a
        // value, "uk" is treated as chosen.
        val selectedLanguage = portraitFragment.sharedPreferences.getString("preferred_language", "uk") // Используем sharedPreferences напрямую

        if (languages[position] == selectedLanguage) {
            view.setTextColor(portraitFragment.resources.getColor(R.color.activeButtonColor)) // Изменяем цвет для активной позиции
        } else {
            view.setTextColor(Color.WHITE) // Остальные остаются белыми
        }
        return view
    }
}
