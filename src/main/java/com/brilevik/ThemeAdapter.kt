/*
 * Spinner adapter over a string array in the simple spinner layout that paints each row's label in
 * the supplied theme colors.
 */
package com.brilevik

import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.TextView

class ThemeAdapter(
    activity: MainActivity,
    items: Array<String>,
    private val textColor: Int,
    private val bgColor: Int,
) : ArrayAdapter<String>(activity, android.R.layout.simple_spinner_item, items) {

    /**
     * The collapsed spinner only gets the text color; its background stays as the spinner draws
     * it.
     */
    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        val v = super.getView(position, convertView, parent)
        v.findViewById<TextView>(android.R.id.text1).setTextColor(textColor)
        return v
    }

    /**
     * Popup rows get both the text and background colors so the open list matches; the label is
     * found by android.R.id.text1.
     */
    override fun getDropDownView(position: Int, convertView: View?, parent: ViewGroup): View {
        val v = super.getDropDownView(position, convertView, parent)
        v.findViewById<TextView>(android.R.id.text1).apply {
            setTextColor(textColor)
            setBackgroundColor(bgColor)
        }
        return v
    }
}
