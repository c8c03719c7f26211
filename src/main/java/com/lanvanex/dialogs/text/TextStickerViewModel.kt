/*
 * Keeps the text-sticker dialog's font, color and style option lists and the sticker being edited
 * in a ViewModel, so they outlive the dialog's views. setLists fills the lists from assets and
 * string-array resources.
 */
package com.lanvanex.dialogs.text

import android.content.Context
import androidx.lifecycle.ViewModel
import com.lanvanex.R
import com.lanvanex.constants.Constants
import com.lanvanex.helpers.HelperManager
import com.lanvanex.models.TextSticker

class TextStickerViewModel : ViewModel() {

    val fonts: MutableList<String> = mutableListOf()
    val colors: MutableList<String> = mutableListOf()
    val styles: MutableList<String> = mutableListOf()
    var textSticker: TextSticker = TextSticker()
    var startedSizeEditText: Float = 0f

    fun setLists(context: Context){
        // Each list is filled only while it is empty, so calling setLists again adds no duplicate
        // entries.
        if(fonts.isEmpty()){
            fonts.addAll(HelperManager.getFilesFromAssets(context, Constants.FONTS_FOLDER_NAME, "font_"))
        }

        if(colors.isEmpty()){
            colors.addAll((context.resources.getStringArray(R.array.text_colors)).toMutableList())
        }

        if(styles.isEmpty()){
            styles.addAll((context.resources.getStringArray(R.array.text_style)).toMutableList())
        }
    }

}
