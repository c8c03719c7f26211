package com.example.gallerylibrary.views

import android.content.DialogInterface

internal object CustomGalleryViewOnClickDeletePhotoBtnClosure2 : DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface, which: Int) {
    }
}
