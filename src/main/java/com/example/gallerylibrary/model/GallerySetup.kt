/*
 * Mutable settings for a gallery screen; every field has a default, so callers set only what they
 * change.
 */
package com.example.gallerylibrary.model

import com.example.gallerylibrary.helpers.GalleryConfig

data class GallerySetup (
    var spanSize: Int = 4,
    var nativeAfterXRows: Int = 8,
    var isDeleteEnabled: Boolean = true,
    var gallerySelectMode: Int = GalleryConfig.GALLERY_MULTI_SELECT_MODE,
    var galleryGetMethodType: Int = GalleryConfig.GALLERY_GET_PHOTOS,
    var listOfExtension: ArrayList<String> = arrayListOf(),
    var listOfCustomPaths: ArrayList<String> = arrayListOf(),
    var listOfMimeTypes: ArrayList<String> = arrayListOf(),
    var listOfDrawableIds: ArrayList<Int> = ArrayList(),
    var path: String = "",
    var prefixName: String = "",
    var maxSelectedItems: Int = 0
)
