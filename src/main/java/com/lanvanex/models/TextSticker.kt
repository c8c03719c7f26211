/*
 * Mutable data holder for one text sticker, defaulting to black, empty text and size 1.
 */
package com.lanvanex.models

import android.graphics.Color

data class TextSticker(
    var id: Int = 0,
    var color: Int = Color.BLACK,
    var text: String = "",
    var style: Int = 0,
    var font: String = "",
    var size: Float = 1f,
    var maxHolderWidth: Int = 0,
)
