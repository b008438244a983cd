/*
 * Lists language display names as plain text rows and paints the row whose code matches the
 * fragment's saved preferred_language in the active color, with all others white. displayLanguages
 * and languages are parallel arrays indexed by row position.
 */
package com.midalix.tv

import android.content.Context
import android.graphics.Color
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.TextView

class LanguageListAdapter(
    displayLanguages: Array<String>,
    private val fragment: LargeScreenFragment,
    private val languages: Array<String>,
    context: Context
) : ArrayAdapter<String>(
    context,
    android.R.layout.simple_list_item_1,
    displayLanguages
) {
    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        val view = super.getView(position, convertView, parent) as TextView

        // Отримуємо SharedPreferences фрагмента
        val sharedPreferences = fragment.sharedPreferences

        // Перевіряємо, чи це збережена мова
        val savedLanguage = sharedPreferences.getString("preferred_language", "uk")

        // The preference is read on every getView, so notifyDataSetChanged after a save moves the
        // highlight; with nothing saved, uk counts as selected.
        if (languages[position] == savedLanguage) {
            view.setTextColor(fragment.resources.getColor(R.color.activeButtonColor))
        } else {
            view.setTextColor(Color.WHITE)
        }

        return view
    }
}
