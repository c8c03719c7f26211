/*
 * Fills a list with HelperManager.getAllResForName("sticker") once per ViewModel instance, so it
 * survives StickerPopup configuration changes.
 */
package com.lanvanex.dialogs.sticker

import androidx.lifecycle.ViewModel
import com.lanvanex.helpers.HelperManager

class StickerViewModel : ViewModel() {
    private val stickerList = mutableListOf<String>()

    init {
        if (stickerList.isEmpty()) {
            stickerList.addAll(
                HelperManager.getAllResForName("sticker")
            )
        }
    }

    fun getStickers() = stickerList
}
