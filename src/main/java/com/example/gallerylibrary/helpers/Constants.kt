/*
 * Shared constants for the gallery library, kept in a companion object so they are read without
 * creating an instance.
 */
package com.example.gallerylibrary.helpers

class Constants {
    companion object {
        const val EXTERNAL_VOLUME_NAME = "external"
        const val MIME_TYPE = "mime_type"
        const val WRITE_EXTERNAL_STORAGE_REQ = 102
        const val READ_EXTERNAL_STORAGE_REQ = 101

        const val GALLERY_REGULAR = 1
        const val GALLERY_DRAWABLE = 2
        const val GALLERY_ASSETS = 3
        /**
         * Prefix for asset URIs; the asset-relative path is appended after its trailing slash.
         */
        const val ASSETS_START_PATH = "file:///android_asset/"
        const val DRAWABLE_TYPE = "drawable"

        const val PHOTO_SIZE = 0.97f
    }
}
