/*
 * Dialog button handler that opens the system details screen for this app, where a refused
 * permission can be allowed by hand.
 */
package com.example.gallerylibrary.views

import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.provider.Settings
import com.example.gallerylibrary.helpers.Constants

internal class OpenAppSettingsClickListener(private val activity: Activity) : DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface?, which: Int) {
        val intent = Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS)
        val uri = Uri.fromParts("package", activity.packageName, null)
        intent.data = uri

        // Started for a result under the read-storage request code, so the return from settings
        // reaches the activity's onActivityResult.
        activity.startActivityForResult(intent, Constants.READ_EXTERNAL_STORAGE_REQ)
    }
}
