/*
 * Integer codes that pick how the gallery gets its media and how items may be selected.
 */
package com.example.gallerylibrary.helpers

class GalleryConfig {
    companion object {
        /**
         * Get-method codes, kept in GallerySetup.galleryGetMethodType; each value is distinct.
         */
        const val GALLERY_GET_PHOTOS = 0
        const val GALLERY_GET_VIDEOS = 1
        const val GALLERY_GET_PHOTOS_AND_VIDEOS = 2

        const val GALLERY_GET_PHOTOS_AND_VIDEOS_FROM_PATH = 3
        const val GALLERY_GET_PHOTOS_AND_VIDEOS_FROM_PATHS = 4
        const val GALLERY_GET_PHOTOS_AND_VIDEOS_FROM_DRAWABLE = 5
        const val GALLERY_GET_PHOTOS_AND_VIDEOS_FROM_ASSETS = 6

        /**
         * Select-mode codes, kept in GallerySetup.gallerySelectMode; combo is 0, before the other
         * two.
         */
        const val GALLERY_MULTI_SELECT_MODE = 1
        const val GALLERY_SINGLE_SELECT_MODE = 2
        const val GALLERY_COMBO_SELECT_MODE = 0

    }
}
