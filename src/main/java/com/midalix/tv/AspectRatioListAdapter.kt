/*
 * Colours each aspect-ratio row of a plain one-line list by whether it is the saved choice. Every
 * time a row is drawn it reads "preferred_aspect_ratio" from the fragment's shared preferences,
 * using "Fill" when none is saved. It then maps that text through the fragment and compares the
 * result with the fragment's aspectRatios entry at the same position.
 */
package com.midalix.tv

import android.content.Context
import android.graphics.Color
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.TextView
import androidx.core.content.ContextCompat

class AspectRatioListAdapter(
    aspectRatioNames: List<String>,
    private val fragment: LargeScreenFragment,
    context: Context
) : ArrayAdapter<String>(context, android.R.layout.simple_list_item_1, aspectRatioNames) {

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        val view = super.getView(position, convertView, parent) as TextView
        val sharedPreferences = fragment.sharedPreferences
        // Передаємо значення за замовчуванням, якщо "preferred_aspect_ratio" не знайдено в SharedPreferences
        val preferredAspectRatio = sharedPreferences.getString("preferred_aspect_ratio", "Fill")!!
        val currentAspectRatio = fragment.getAspectRatioForDisplayText(preferredAspectRatio)
        // Row positions must line up with fragment.aspectRatios. The saved choice gets the active
        // colour, and every other row is set to white explicitly, so a recycled row never keeps
        // the active colour.
        if (fragment.aspectRatios[position].second == currentAspectRatio) {
            view.setTextColor(ContextCompat.getColor(fragment.requireContext(), R.color.activeButtonColor))
        } else {
            view.setTextColor(Color.WHITE)
        }

        return view
    }
}
