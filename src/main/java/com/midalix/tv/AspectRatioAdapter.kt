package com.midalix.tv

import android.content.Context
import android.graphics.Color
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.TextView

import androidx.core.content.ContextCompat

class AspectRatioAdapter(
    aspectRatioNames: List<String>, // Only pass the names here
    private val portraitFragment: PortraitFragment,
    context: Context
) : ArrayAdapter<String>(context, android.R.layout.simple_list_item_1, aspectRatioNames) {

    /**
     * The stored name is mapped back to a ratio value and compared with aspectRatios by position,
     * so aspectRatios must list entries in the same order as aspectRatioNames.
     */
    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        val view = super.getView(position, convertView, parent) as TextView

        // Get the current aspect ratio from SharedPreferences
        val currentAspectRatioName = portraitFragment.sharedPreferences.getString("preferred_aspect_ratio", "Fill")

        // Determine which aspect ratio is selected and update the color
        val currentAspectRatio = portraitFragment.getAspectRatioForDisplayText(currentAspectRatioName!!)

        // Highlight the selected ratio
        if (portraitFragment.aspectRatios[position].second == currentAspectRatio) {
            view.setTextColor(ContextCompat.getColor(portraitFragment.requireContext(), R.color.activeButtonColor))
        } else {
            view.setTextColor(Color.WHITE) // Non-active aspect ratios are white
        }

        return view
    }
}
