/*
 * Holds the editor screen's state: the current value of each avatar category, snapshots of placed
 * stickers, per-category unlock counts and the pending interstitial action. Navigation goes out
 * through editorScreenDirection. Callers set an interstitial type, then call showInterstitial. If
 * no ad is shown, the type is turned into a direction that observers read from
 * getCloseEditorScreen. initAvatarElements must run before the element methods, which look up
 * entries by selectedCategory or id. collectStickers records view transforms, and
 * setLastStickerData and reTranslateSticker scale transforms when the sticker holder changes size.
 */
package com.lanvanex.screens.editor

import android.content.Context
import android.util.Size
import android.view.View
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import com.lanvanex.R
import com.lanvanex.application.UIApplication
import com.lanvanex.controllers.AvatarController
import com.lanvanex.custom_components.StickerView
import com.lanvanex.custom_components.TextStickerView
import com.lanvanex.helpers.HelperManager
import com.lanvanex.helpers.InterstitialAdManager
import com.lanvanex.models.AvatarElement
import com.lanvanex.models.EditorScreenDirection
import com.lanvanex.models.InterstitialType
import com.lanvanex.models.Sticker
import com.lanvanex.models.StickerData

class EditorScreenViewModel : ViewModel() {
    private val editorScreenDirection = MutableLiveData<EditorScreenDirection>()
    private var currentInterstitialType: InterstitialType = InterstitialType.NONE
    var subcategoryList: MutableList<String> = mutableListOf()
    var selectedCategory: String = ""
    /**
     * Read once when the view model is built. unlockElements changes this map in place and writes
     * the whole map back through AvatarController.saveUnlockedElements.
     */
    var unlockedElementsHashMap = AvatarController.getUnlockedElements()
    private val avatarElements: MutableList<AvatarElement> = mutableListOf()
    private val stickers: MutableList<StickerData> = mutableListOf()
    /**
     * Starts at 0x0. setLastStickerData compares the incoming holder size against it to decide
     * whether stored transforms are reused as they are or rescaled.
     */
    var lastStickerHolderSize: Size = Size(0, 0)

    fun showInterstitial(interstitialListener: InterstitialAdManager.InterstitialAdManagerListener) {
        // When an ad is shown, only the counter matching the current type is reset, and no
        // direction is posted here. When no ad is shown, navigation happens at once through
        // setEditorScreenDirectionForInterstitial.
        val showAd = InterstitialAdManager.showInterstitial(interstitialListener)
        if (showAd) {
            if (currentInterstitialType == InterstitialType.BACK_TO_HOME) {
                UIApplication.onBackPressedCounterEditScreen = 0
            } else if (currentInterstitialType == InterstitialType.FINISH) {
                UIApplication.onFinishAvatarCounterEditScreen = 0
            }
        } else {
            setEditorScreenDirectionForInterstitial()
        }
    }

    fun setEditorScreenDirectionForInterstitial() {
        // Every branch leaves the type at NONE, so a repeated call posts NONE instead of
        // navigating twice.
        when (currentInterstitialType) {
            InterstitialType.BACK_TO_HOME -> {
                currentInterstitialType = InterstitialType.NONE
                setCloseEditorScreen(EditorScreenDirection.HOME_SCREEN)
            }

            InterstitialType.FINISH -> {
                currentInterstitialType = InterstitialType.NONE
                setCloseEditorScreen(EditorScreenDirection.FINISH_SCREEN)
            }

            else -> {
                setCloseEditorScreen(EditorScreenDirection.NONE)
                currentInterstitialType = InterstitialType.NONE
            }
        }
    }

    fun getCloseEditorScreen(): MutableLiveData<EditorScreenDirection> {
        return editorScreenDirection
    }

    fun setCloseEditorScreen(data: EditorScreenDirection) {
        // Assigning value is LiveData's main-thread setter, so this must be called from the main
        // thread.
        editorScreenDirection.value = data
    }

    fun isBackgroundCategorySelected(): Boolean = selectedCategory == CATEGORY_BACKGROUND

    fun initAvatarElements(allCategoryNames: List<String>) {
        // Ids follow list positions, so ["a", "b"] gets ids 0 and 1. A second call appends
        // duplicates, and the name lookups then find only the first entry.
        var i = 0
        for (name in allCategoryNames) {
            avatarElements.add(AvatarElement(i, name, getCategoryDefaultElement(name)))
            i++
        }
    }

    private fun getCategoryDefaultElement(categoryName: String): String {
        val value: String
        val category = AvatarController.getCategory(categoryName)
        // Only categories marked isOnStartRequired get a default: the first resource name for the
        // category. An unknown category, an unflagged one or an empty resource list gives "".
        // firstOrNull { true } simply takes the first item.
        if (category != null && category.isOnStartRequired) {
            val res = HelperManager.getAllResForName(categoryName)
            value = res.firstOrNull {
                true
            } ?: ""
        } else {
            value = ""
        }
        return value
    }

    /**
     * Returns the updated element for selectedCategory, or null when no element has that name.
     */
    fun setAvatarElement(value: String): AvatarElement? {
        val element = avatarElements.firstOrNull {
            it.name == selectedCategory
        }
        if (element != null) {
            element.value = value
            return element
        }
        return null
    }

    /**
     * Clears the selected category's value and returns its id so the caller can find the matching
     * element. Returns null if the category is absent.
     */
    fun deleteElement(): Int? {
        val element = avatarElements.firstOrNull {
            it.name == selectedCategory
        }
        if (element != null) {
            element.value = ""
            return element.id
        }
        return null
    }

    fun deleteElement(id: Int): Boolean {
        val element = avatarElements.firstOrNull {
            it.id == id
        }
        if (element != null) {
            element.value = ""
            return true
        }
        return false
    }

    fun getAvatarElements(): MutableList<AvatarElement> {
        return avatarElements
    }

    /**
     * Entries in subcategoryList carry a "p_" prefix, so the value "hat1" matches "p_hat1". The
     * result is -1 when there is no element, when the value is empty, or when the prefixed name is
     * not in the list.
     */
    val indexOfSelectedElement: Int get() {
        val element = avatarElements.firstOrNull {
            it.name == selectedCategory
        }
        if (element != null && element.value.isNotEmpty()) {
            return subcategoryList.indexOf("p_${element.value}")
        }
        return -1
    }

    fun unlockElements(context: Context) {
        val countOfUnlockedElement = unlockedElementsForSelectedCategory
        if (countOfUnlockedElement != null) {
            // With 3 unlocked and an integer resource of 2, the count becomes 5. A category with
            // no entry in the map is left unchanged and nothing is saved.
            unlockedElementsHashMap[selectedCategory] =
                countOfUnlockedElement + context.resources.getInteger(R.integer.unlockResourceAfterWatchVideoAd)
            AvatarController.saveUnlockedElements(unlockedElementsHashMap)
        }
    }

    val unlockedElementsForSelectedCategory: Int? get() {
        return unlockedElementsHashMap[selectedCategory]
    }

    val defaultBackground: String
        get() {
            return getCategoryDefaultElement(CATEGORY_BACKGROUND)
        }

    fun collectStickers(stickerHolder: ConstraintLayout) {
        // ids are child indexes. Children that are neither StickerView nor TextStickerView are
        // skipped, so the stored ids can have gaps.
        stickers.clear()
        val count = stickerHolder.childCount
        for (i in 0..<count) {
            val child = stickerHolder.getChildAt(i)
            val stickerData = StickerData()
            stickerData.id = i
            stickerData.height = child.height
            stickerData.width = child.width
            stickerData.scaleX = child.scaleX
            stickerData.scaleY = child.scaleY
            stickerData.translateX = child.translationX
            stickerData.translateY = child.translationY
            stickerData.rotation = child.rotation
            if (child is StickerView) {
                // StickerView stores a raw sticker value that is wrapped with the index.
                // TextStickerView supplies its own sticker object.
                stickerData.sticker = Sticker(i, child.sticker)
                stickers.add(stickerData)
            } else if (child is TextStickerView) {
                stickerData.sticker = child.getSticker()
                stickers.add(stickerData)
            }
        }
    }

    fun getStickers(): MutableList<StickerData> {
        return stickers
    }

    fun clearAvatarAndStickers() {
        stickers.clear()
        avatarElements.clear()
    }

    fun setLastStickerData(
        viewForPlace: View?,
        lastStickerData: StickerData?,
        stickerHolderSize: Size
    ) {

        if (lastStickerData == null) {
            return
        }
        // With an unchanged size the stored transform is copied. Otherwise it is scaled by the
        // size ratio. Both scales use widthRatio, which keeps the sticker's aspect ratio. Example:
        // holder width 1000 to 500 gives a ratio of 0.5, so scale 2 becomes 1 and translateX 100
        // becomes 50.
        if (stickerHolderSize.width == lastStickerHolderSize.width && stickerHolderSize.height == lastStickerHolderSize.height) {
            viewForPlace?.scaleX = lastStickerData.scaleX
            viewForPlace?.scaleY = lastStickerData.scaleY
            viewForPlace?.translationX = lastStickerData.translateX
            viewForPlace?.translationY = lastStickerData.translateY
            viewForPlace?.rotation = lastStickerData.rotation
        } else {
            val widthRatio = stickerHolderSize.width.toFloat() / lastStickerHolderSize.width
            val heightRatio = stickerHolderSize.height.toFloat() / lastStickerHolderSize.height
            viewForPlace?.scaleX = lastStickerData.scaleX * widthRatio
            viewForPlace?.scaleY = lastStickerData.scaleY * widthRatio
            viewForPlace?.translationX = lastStickerData.translateX * widthRatio
            viewForPlace?.translationY = lastStickerData.translateY * heightRatio
            viewForPlace?.rotation = lastStickerData.rotation
        }
    }

    fun reTranslateSticker(itemView: View?, newSize: Size, oldSize: Size) {
        // The zero check avoids dividing by an old size of 0. Scale on both axes uses the width
        // ratio, and each translation uses its own axis ratio. A null view is left untouched.
        if (oldSize.width != 0 && oldSize.height != 0) {
            val scaledW: Float = newSize.width.toFloat() / oldSize.width
            val scaledH: Float = newSize.height.toFloat() / oldSize.height
            itemView?.scaleX = itemView?.scaleX?.times(scaledW) ?: 1f
            itemView?.scaleY = itemView?.scaleY?.times(scaledW) ?: 1f
            itemView?.translationX = itemView?.translationX?.times(scaledW) ?: 0f
            itemView?.translationY = itemView?.translationY?.times(scaledH) ?: 0f
        }
    }

    fun setCurrentInterstitialType(interstitialType: InterstitialType) {
        currentInterstitialType = interstitialType
    }

    fun getCurrentInterstitialType(): InterstitialType {
        return currentInterstitialType
    }

    companion object {
        /**
         * Compared with selectedCategory, and also used as the category name when looking up the
         * default background.
         */
        private const val CATEGORY_BACKGROUND = "bgd"
    }
}
