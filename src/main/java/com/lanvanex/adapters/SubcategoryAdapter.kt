/*
 * Shows subcategory icons where only the first N can be used. Locked items are drawn at half
 * opacity with a lock overlay, and clicking one notifies the listener without a name instead of
 * selecting it. The unlock count and the selection index are set from outside and neither setter
 * triggers a rebind, so lock overlays change only when items are bound again.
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
import com.lanvanex.utils.clickAnimation
import com.lanvanex.utils.setViewGone
import com.lanvanex.utils.setViewVisible

@Suppress("PrivatePropertyName")
class SubcategoryAdapter(
    private var context: Context,
    private var subcategories: List<String>,
    private var listener: SubcategoryAdapterListener? = null
) : RecyclerView.Adapter<SubcategoryAdapter.SubcategoryViewHolder>() {

    class SubcategoryViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val ivCategoryIcon: ImageView = view.findViewById(R.id.ivCategoryIcon)
        val ivCategoryLockedIcon: ImageView = view.findViewById(R.id.ivCategoryLockedIcon)
    }

    /**
     * Number of leading unlocked items. When it is null or negative, every item counts as
     * unlocked.
     */
    private var numberOfUnlockedElements: Int? = null
    /**
     * Selected position, or -1 for none. It only suppresses repeat clicks and never changes how an
     * item is drawn.
     */
    private var indexOfSelectedElement = -1

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): SubcategoryViewHolder =
            SubcategoryViewHolder(LayoutInflater.from(context).inflate(R.layout.category_item, parent, false))

    override fun onBindViewHolder(holder: SubcategoryViewHolder, position: Int) {
        Glide.with(context).load(HelperManager.getDrawableIdentifier(context, subcategories[position])).into(holder.ivCategoryIcon)

        if (isElementUnlocked(position)) {
            holder.ivCategoryIcon.alpha = 1F
            holder.ivCategoryLockedIcon.setViewGone()
        } else {
            holder.ivCategoryIcon.alpha = 0.5F
            holder.ivCategoryLockedIcon.setViewVisible()
        }

        holder.ivCategoryIcon.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View?) {
                if (!HelperManager.isCrazyTesterClickDetected()) {
                    // A click on the already selected item is ignored, including its click
                    // animation.
                    if (position != indexOfSelectedElement) {
                        view?.clickAnimation()
                        if (isElementUnlocked(position))
                            onElementClick(position)
                        else
                            onLockedElementClick(position)
                    }
                }
            }
        })
    }

    /**
     * Example: with 3 unlocked, positions 0 to 2 return true and 3 onward return false. With 0
     * unlocked, every position is locked.
     */
    private fun isElementUnlocked(position: Int): Boolean {
        numberOfUnlockedElements?.let {
            if (position >= it && it >= 0) {
                return false
            }
        }
        return true
    }

    private fun onElementClick(position: Int) {
        // Only unlocked clicks move the selection; locked clicks leave it where it was.
        indexOfSelectedElement = position
        listener?.onSubcategoryClick(subcategories[position])
    }

    private fun onLockedElementClick(position: Int) {
        // The position is not passed on, so the listener learns only that some locked item was
        // tapped.
        listener?.onLockedElementClick()
    }

    fun resetIndexOfSelectedElement() {
        indexOfSelectedElement = -1
    }

    fun setIndexOfSelectedElement(index: Int) {
        // An out-of-range index, such as 5 in a list of 5 or any negative value, clears the
        // selection instead of storing it.
        if (index < subcategories.size && index > -1)
            indexOfSelectedElement = index
        else
            resetIndexOfSelectedElement()
    }

    fun setNumberOfUnlockedElements(numberOfUnlockedElements: Int?) {
        this.numberOfUnlockedElements = numberOfUnlockedElements
    }

    override fun getItemCount(): Int = subcategories.size

    interface SubcategoryAdapterListener {
        fun onSubcategoryClick(category: String)
        fun onLockedElementClick()
    }

}
