/*
 * Shared dialog button handler whose click takes no action of its own.
 */
package com.example.gallerylibrary.views

import android.content.DialogInterface

internal object CancelDeleteClickListener : DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface, which: Int) {
    }
}
