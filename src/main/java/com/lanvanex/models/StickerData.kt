/*
 * Holds a sticker's id, scale, translation, rotation, size and untyped sticker object, all
 * defaulting to zero or null.
 */
package com.lanvanex.models

data class StickerData(
    var id: Int = 0,
    var scaleX: Float = 0f,
    var scaleY: Float = 0f,
    var translateX: Float = 0f,
    var translateY: Float = 0f,
    var rotation: Float = 0f,
    var width: Int = 0,
    var height: Int = 0,
    var sticker: Any? = null
)
