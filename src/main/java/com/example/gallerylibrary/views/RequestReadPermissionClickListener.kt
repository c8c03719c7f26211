/*
 * Dialog button handler that asks again for storage read access; the answer arrives in the
 * activity's onRequestPermissionsResult under the read-storage request code.
 */
package com.example.gallerylibrary.views

import android.Manifest
import android.app.Activity
import android.content.DialogInterface

import androidx.core.app.ActivityCompat
import com.example.gallerylibrary.helpers.Constants

internal class RequestReadPermissionClickListener(private val activity: Activity) : DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface?, which: Int) {
        ActivityCompat.requestPermissions(activity, arrayOf(Manifest.permission.READ_EXTERNAL_STORAGE), Constants.READ_EXTERNAL_STORAGE_REQ)
    }
}
