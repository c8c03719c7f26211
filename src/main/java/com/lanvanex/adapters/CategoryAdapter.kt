/*
 * Shows a row of category icons, each loaded from the drawable named after its category, and
 * tracks one selected category. The selected icon is swapped for the drawable with the "_sel"
 * suffix. A click on an unselected icon updates the selection, reports the category name to the
 * listener, and then rebinds the old and new positions so that both icons redraw.
 */
package com.lanvanex.adapters

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.lanvanex.R
import com.lanvanex.helpers.HelperManager

@Suppress("PrivatePropertyName")
class CategoryAdapter(
    private var context: Context,
    private var categories: List<String>,
    private var listener: CategoryAdapterListener? = null
) : RecyclerView.Adapter<CategoryAdapter.CategoryViewHolder>() {

    class CategoryViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val ivCategoryIcon: ImageView = view.findViewById(R.id.ivCategoryIcon)
    }

    /**
     * Position of the selected category, where -1 means none is selected; it stays -1 until the
     * first click.
     */
    private var indexOfSelectedCategory = -1

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): CategoryViewHolder =
            CategoryViewHolder(LayoutInflater.from(context).inflate(R.layout.category_item, parent, false))

    override fun onBindViewHolder(holder: CategoryViewHolder, position: Int) {

        if (position == indexOfSelectedCategory)
            // Example: for a category "hats", the selected item loads the drawable named
            // "hats_sel" instead of "hats".
            Glide.with(context).load(HelperManager.getDrawableIdentifier(context, categories[position] + "_sel")).into(holder.ivCategoryIcon)
        else
            Glide.with(context).load(HelperManager.getDrawableIdentifier(context, categories[position])).into(holder.ivCategoryIcon)

        // A new listener is set on each bind, so a recycled view reports the position it was most
        // recently bound to.
        holder.ivCategoryIcon.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View?) {
                // When HelperManager flags the click, it is dropped entirely.
                if (!HelperManager.isCrazyTesterClickDetected()) {
                    // Clicking the category that is already selected does nothing.
                    if (position != indexOfSelectedCategory)
                        onCategoryClick(position)
                }
            }
        })
    }

    private fun onCategoryClick(position: Int) {
        val previousPosition = indexOfSelectedCategory
        indexOfSelectedCategory = position
        listener?.onCategoryClick(categories[position])
        // Skipping -1 means that on the first selection only the new item is rebound. Example:
        // moving from 0 to 2 rebinds items 0 and 2, after the listener has already been told.
        if (previousPosition != -1)
            notifyItemChanged(previousPosition)
        notifyItemChanged(indexOfSelectedCategory)
    }

    override fun getItemCount(): Int = categories.size

    interface CategoryAdapterListener {
        fun onCategoryClick(category: String)
    }

}
