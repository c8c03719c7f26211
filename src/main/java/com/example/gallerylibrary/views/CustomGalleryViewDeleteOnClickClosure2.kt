package com.example.gallerylibrary.views

import android.content.DialogInterface

internal object CustomGalleryViewDeleteOnClickClosure2 : DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface, which: Int) {
    }
}
