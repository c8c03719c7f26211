/*
 * Pairs a sticker id with its sticker string, defaulting to 0 and empty.
 */
package com.lanvanex.models

data class Sticker(
    var id: Int = 0,
    var sticker: String = ""
)
