/*
 * A compound row view: it inflates the menu_action layout into itself and reaches the icon and the
 * two text views through a Binding. setTexts fills the title and the description.
 */
package com.dtunnel.presentation.ui.dialog

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import google.android.a1.R

class MenuActionView(context: Context, attrs: AttributeSet? = null) : LinearLayout(context, attrs) {
    /**
     * Because this is passed as the root, the layout's views become children of this LinearLayout
     * and inflate returns this layout, where Binding looks up the ids.
     */
    val binding = Binding(LayoutInflater.from(context).inflate(R.layout.menu_action, this))

    fun setTexts(title: CharSequence, description: CharSequence) {
        binding.title.text = title
        binding.description.text = description
    }

    class Binding(root: View) {
        /**
         * Each !! fails while the view is being built if the layout lacks that id, so a missing
         * view shows up at once rather than on first use.
         */
        val icon = root.findViewById<ImageView>(R.id.icon)!!
        val title = root.findViewById<TextView>(R.id.title)!!
        val description = root.findViewById<TextView>(R.id.description)!!
    }
}
