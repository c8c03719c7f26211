/*
 * Runs Android's runtime-permission flow for one permission at a time and reports each outcome
 * through a single listener. checkPermission stores the permission, request code and both messages
 * in this object's shared state. It then reports an existing grant, shows a rationale dialog, or
 * asks the system. The host activity must forward its permission result to
 * handleRequestPermissionsResult, which uses that stored state to report a grant, explain again,
 * or point to settings. Because the state is shared, a new checkPermission call before a result
 * arrives replaces the earlier request's code and messages.
 */
package com.lanvanex.helpers

import android.app.Activity
import android.app.AlertDialog
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.provider.Settings

import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat

import com.lanvanex.R

object RequestPermissionManager{

    /**
     * These four values are overwritten by each checkPermission call and read later by the dialogs
     * and by handleRequestPermissionsResult; before the first call the code is -1 and the strings
     * are empty.
     */
    private var permission: String = ""
    private var permissionCode: Int = -1
    private var messageExplanation:String = ""
    private var messageDenied:String = ""
    /**
     * Holds the most recently shown dialog so that onPause can dismiss it.
     */
    private var dialog: AlertDialog? = null
    /**
     * If this is null, the outcomes are computed but reported to no one.
     */
    var listener:RequestPermissionListener? = null

    /**
     * The arguments are saved before any branch runs, so the later result can be matched to this
     * request by its code.
     */
    fun checkPermission(activity: Activity, permission: String, permissionCode: Int, messageExplanation: String, messageDenied:String){
        this.permission = permission
        this.permissionCode = permissionCode
        this.messageDenied = messageDenied
        this.messageExplanation = messageExplanation
        if (ContextCompat.checkSelfPermission(activity,permission) != PackageManager.PERMISSION_GRANTED) {
            // Permission is not granted
            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(activity, permission)) {
                // Show an explanation to the user *asynchronously* -- don't block
                // this thread waiting for the user's response! After the user
                // sees the explanation, try again to request the permission.
                showPermissionExplanationDialog(activity, permission, permissionCode, messageExplanation)
            } else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(activity, arrayOf(permission), permissionCode)
            }
        } else {
           // The permission is already held, so the listener is told at once and no system request
           // or result follows.
           listener?.onPermissionAllowed(permission, permissionCode)
        }
    }

    /**
     * Yes requests the permission again, and that result comes back through
     * handleRequestPermissionsResult. No reports a denial without asking the system.
     */
    private fun showPermissionExplanationDialog(activity: Activity, permission: String, permissionCode: Int, messageExplanation: String){
        val alertDialogBuilder = AlertDialog.Builder(activity, R.style.CustomDialogTheme)
        alertDialogBuilder.setTitle(
            activity.resources.getString(R.string.permission_denied)
        )
        alertDialogBuilder.setMessage(messageExplanation)

        alertDialogBuilder.setPositiveButton(activity.resources.getString(R.string.yes), object: DialogInterface.OnClickListener {
            override fun onClick(dialog: DialogInterface, which:Int) {
                ActivityCompat.requestPermissions(activity, arrayOf(permission), permissionCode)
            }
        })

        alertDialogBuilder.setNegativeButton(activity.resources.getString(R.string.no), object: DialogInterface.OnClickListener {
            override fun onClick(dialog: DialogInterface, which:Int) {
                listener?.onPermissionDenied(permission, permissionCode)
            }
        })
        dialog = alertDialogBuilder.show()
    }

    /**
     * Used once the system will no longer show its prompt. The only remaining way to grant the
     * permission is the app's details page in system settings.
     */
    private fun showPermissionDeniedDialog(activity: Activity, permission: String, permissionCode: Int, messageDenied: String) {
        val alertDialogBuilder = AlertDialog.Builder(activity, R.style.CustomDialogTheme)
        alertDialogBuilder.setTitle(
            activity.resources.getString(R.string.permission_denied)
        )
        alertDialogBuilder.setMessage(messageDenied)
        alertDialogBuilder.setPositiveButton(
            activity.resources.getString(R.string.goToSettings),
            object: DialogInterface.OnClickListener {
                override fun onClick(dialog: DialogInterface, which:Int) {
                    // Open the app's settings screen to change the permission manually.
                    val intent =  Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS).apply {
                        data = Uri.fromParts("package", activity.packageName, null)
                    }
                    // The permission code is reused as the activity request code, so the settings
                    // result goes to the activity's own onActivityResult, not to this object.
                    activity.startActivityForResult(intent,permissionCode)
                }
            })

        alertDialogBuilder.setNegativeButton(
            activity.getText(R.string.cancel),
            object : DialogInterface.OnClickListener {
                override fun onClick(dialog:DialogInterface,which:Int) {
                    listener?.onPermissionDenied(permission, permissionCode)
                }
            }
        )
        dialog = alertDialogBuilder.show()
    }

    /**
     * Call this from the activity's onPause so that no dialog stays attached to the paused
     * activity.
     */
    fun onPause(){
        dialog?.dismiss()
        dialog = null
    }

    /**
     * A result whose code differs from the stored one is ignored; for example, after
     * checkPermission with 100, a result for 101 does nothing. Only the first grant entry is read
     * because a single permission is requested. An empty array is treated as a denial.
     */
    fun handleRequestPermissionsResult(activity: Activity, requestCode: Int, grantResults: IntArray) {
        if (requestCode == this.permissionCode){
            // If request is cancelled, the result arrays are empty.
            if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                listener?.onPermissionAllowed(permission, permissionCode)
            }
            else {
                // If "Never ask again" checkbox is checked
                if(!ActivityCompat.shouldShowRequestPermissionRationale(activity, permission)){
                    // A denial with no rationale allowed means the system will not prompt again.
                    // The settings dialog is shown and the listener is also notified.
                    showPermissionDeniedDialog(activity, permission, permissionCode, messageDenied)
                    listener?.onNeverAskAgainPermissionShowed(permission, permissionCode)
                }
                else{
                    // Rationale is still allowed, so the explanation is shown again and Yes starts
                    // another request.
                    showPermissionExplanationDialog(activity, permission, permissionCode, messageExplanation)
                }
            }
        }
    }

    /**
     * Implementers must define onRequestPermissionsResultManager; the other three callbacks
     * default to doing nothing.
     */
    interface RequestPermissionListener{
        fun onRequestPermissionsResultManager(requestCode: Int, permissions: Array<out String>, grantResults: IntArray)
        fun onPermissionAllowed(permission: String, permissionCode: Int){
            // Called when the permission was allowed
        }
        fun onNeverAskAgainPermissionShowed(permission: String, permissionCode: Int){
            // Called when the permission was denied with "Never ask again"
        }
        fun onPermissionDenied(permission: String, permissionCode: Int){
            // Called when the permission was denied
        }
    }
}
