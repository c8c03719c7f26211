/*
 * Describes a category's placement rules, view and drawing order, and fills its element icon list
 * lazily from HelperManager resources found for "p_<name>". Each element accessor calls
 * loadElementsIcons first, so the lookup reruns until it yields a non-empty list and that list is
 * then reused. Element names are the icon names with the "p_" prefix removed.
 */
package com.lanvanex.models

import com.lanvanex.helpers.HelperManager

data class Category(
    var name: String = "",
    var isPredefinedRequired: Boolean = false,
    var isOnStartRequired: Boolean = false,
    var cantBeWithCategories: MutableList<String> = mutableListOf(),
    var cantBeWithResources: MutableList<String> = mutableListOf(),
    var viewOrder: Int = 0,
    var canBePredefined: Boolean = false,
    var drawingOrder: Int = 0,
    var unlockedElements: Int? = null,
    private var elementsIcons: MutableList<String> = mutableListOf()
) {


    fun getIconName(): String {
        // For name "hat" this returns "c_hat".
        return "c_$name"
    }

    fun getElementsIcons(): List<String> {
        loadElementsIcons()
        return elementsIcons
    }

    // Loads the element icon resource names ("p_<name>...") on first use
    fun loadElementsIcons(){
        // An empty lookup result leaves the list empty, so the next call looks up again.
        if (elementsIcons.isEmpty()){
            val resName = "p_$name"

            val listOfDrawable = HelperManager.getAllResForName(resName)
            elementsIcons.addAll(listOfDrawable)
        }
    }

    fun getElementName(index: Int): String{
        loadElementsIcons()
        // An index at or past the list size returns an empty string.
        if (index < elementsIcons.size){
            return elementsIcons[index].removePrefix("p_")
        }
        return ""
    }

    fun getElements(): MutableList<String> {
        loadElementsIcons()

        // Builds a new list, so edits to it leave the cached icons unchanged; "p_hat" becomes
        // "hat".
        return elementsIcons.map { it.removePrefix("p_")}.toMutableList()
    }
}
