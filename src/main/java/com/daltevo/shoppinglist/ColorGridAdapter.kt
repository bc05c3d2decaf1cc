package com.daltevo.shoppinglist

import android.content.Context
import android.content.res.ColorStateList
import android.graphics.Color
import android.os.Build
import android.support.v4.view.ViewCompat
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.ImageButton
import android.widget.ImageView

/**
 * Grid of palette swatches that writes the chosen one into fragment.selectedColor. The swatch
 * equal to color is highlighted.
 */
class ColorGridAdapter(
    val context: Context,
    private val fragment: CategoryFragment,
    val color: String
) : BaseAdapter() {

    /**
     * Each entry must be accepted by Color.parseColor; an invalid entry throws when its swatch is
     * bound.
     */
    private val colorValue = context.resources.getStringArray(R.array.category_color_group)
    /**
     * Check mark currently shown, so that only one is visible at a time.
     */
    private var lastCheck: ImageView? = null
    /**
     * Positions already seen; only the first getView call for a position may take the selection.
     */
    private val seenPositions = ArrayList<Int>()

    override fun getView(position: Int, view: View?, parent: ViewGroup?): View? {
        val colorView: View = view ?: LayoutInflater.from(context).inflate(R.layout.item_color, parent, false)

        // Checks if this view is already set up for this position. The grid may ask again for a
        // position with a fresh or recycled view, which is then set up again.
        if (colorView.tag != position) {
            colorView.tag = position

            // Change button tint.
            val states = arrayOf(
                intArrayOf(android.R.attr.state_enabled), // enabled
                intArrayOf(-android.R.attr.state_enabled), // disabled
                intArrayOf(-android.R.attr.state_checked), // unchecked
                intArrayOf(-android.R.attr.state_pressed)  // unpressed
            )

            // Configure color button background.
            val colors = intArrayOf(
                Color.parseColor(colorValue[position]),
                Color.WHITE,
                Color.WHITE,
                Color.WHITE
            )
            // ColorStateList uses the first spec that matches, so an enabled swatch shows its
            // palette colour and a disabled one white.
            val tintList = ColorStateList(states, colors)

            // Check if api is above or equal to Lollipop.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                colorView.findViewById<ImageButton>(R.id.ib_color).backgroundTintList = tintList
            } else {
                ViewCompat.setBackgroundTintList(colorView.findViewById<ImageButton>(R.id.ib_color), tintList)
            }

            // The check mark shows on the selected colour only.
            val check = colorView.findViewById<ImageView>(R.id.iv_color_check)
            check.visibility = if (colorValue[position] == fragment.selectedColor) View.VISIBLE else View.INVISIBLE
            if (check.visibility == View.VISIBLE) lastCheck = check

            // Highlights current category color, on the first call for a position only, so that a
            // later call does not undo the user's choice.
            if (!seenPositions.contains(position)) {
                // Add position (index) to seenPositions.
                seenPositions.add(position)
                if (position == 0 || colorValue[position] == color) {
                    lastCheck?.visibility = View.INVISIBLE
                    lastCheck = check
                    lastCheck?.visibility = View.VISIBLE
                    // If no category is selected it selects first in list.
                    fragment.selectedColor = colorValue[position]
                }
            }

            // Set click listener to this gridview.
            colorView.findViewById<ImageButton>(R.id.ib_color).setOnClickListener(View.OnClickListener {
                // Configure ImageView to hide others.
                // Hide last selected view.
                lastCheck?.visibility = View.INVISIBLE
                // Show current selected view.
                check.visibility = View.VISIBLE
                lastCheck = check
                // Set selected color in fragment variable.
                fragment.selectedColor = colorValue[position]
            })
        }

        return colorView
    }

    /**
     * Swatches are read by position from colorValue, so item data and ids go unused.
     */
    override fun getItem(i: Int): Any? {
        return null
    }

    override fun getItemId(i: Int): Long {
        return 0
    }

    override fun getCount(): Int {
        return colorValue.size
    }

}
