/*
 * Colours and typeface for gallery screens; the colour defaults are parsed from hex strings each
 * time an instance is built.
 */
package com.example.gallerylibrary.model

import android.graphics.Color
import android.graphics.Typeface

data class GalleryStyle(
    var colorGalleryHeader: Int = Color.parseColor("#808080"),
    var colorGalleryBackground: Int = Color.parseColor("#FFFFFF"),
    var colorGalleryFoldersBackground: Int = Color.parseColor("#4D4D4D"),
    var colorGallerySelectedFolder: Int = Color.parseColor("#808080"),
    var colorGalleryNotSelectedFolder: Int = Color.parseColor("#4D4D4D"),
    var typeface: Typeface = Typeface.DEFAULT
)
