/*
 * Mutable record of one image with its folder and MIME type; uri may be null.
 */
package com.example.gallerylibrary.model

import android.net.Uri

data class Photo(
    var id: Long,
    var path: String,
    var folderId: Long,
    var folderName: String,
    var mimeType: String,
    var uri : Uri?
) {

}
