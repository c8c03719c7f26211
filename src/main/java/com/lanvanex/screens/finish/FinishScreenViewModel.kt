/*
 * Holds the finish screen's state and runs its gallery-save, share and interstitial steps. Results
 * come back to the fragment as LiveData flags: isImageSaved, isShareImageReady and
 * finishScreenAction. Disk writes run on Dispatchers.IO and report through postValue. Sharing is
 * two-phase. The first shareAvatarImage(activity, bitmap) call writes the bitmap and posts the
 * ready flag, and ShareImageReadyObserver then calls shareAvatarImage with the recorded path.
 * currentInterstitialType remembers which action is waiting on an interstitial until
 * setFinishScreenActionForInterstitial turns it into a FinishScreenAction.
 */
package com.lanvanex.screens.finish

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.media.MediaScannerConnection
import android.os.Build
import android.os.Environment
import android.provider.MediaStore
import android.util.Log
import androidx.core.content.FileProvider
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.lanvanex.R
import com.lanvanex.application.UIApplication
import com.lanvanex.constants.Constants
import com.lanvanex.helpers.InterstitialAdManager
import com.lanvanex.models.FinishScreenAction
import com.lanvanex.models.InterstitialType
import java.io.File
import java.io.OutputStream
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class FinishScreenViewModel : ViewModel() {

    /**
     * Set to true after a gallery save finishes, and cleared by the fragment through
     * setIsImageSaved.
     */
    private val isImageSaved = MutableLiveData(false)

    private val isShareImageReady = MutableLiveData(false)

    /**
     * Stays empty until saveImageInternal records the share file location.
     */
    private var shareImagePath: String = ""

    private val finishScreenAction = MutableLiveData(FinishScreenAction.NONE)

    var currentInterstitialType: InterstitialType = InterstitialType.NONE

    /**
     * Once true, later share requests reuse the file already on disk instead of writing the bitmap
     * again.
     */
    var isShareImageSaved: Boolean = false

    fun showInterstitial(interstitialListener: InterstitialAdManager.InterstitialAdManagerListener) {
        // When no ad is shown, the pending action is applied at once.
        if (InterstitialAdManager.showInterstitial(interstitialListener).not()) {
            setFinishScreenActionForInterstitial()
        } else if (currentInterstitialType == InterstitialType.BACK_TO_EDITOR) {
            // When an ad is shown for the BACK_TO_EDITOR case, the finish screen's back-press
            // counter restarts from zero.
            UIApplication.onBackPressedCounterFinishScreen = 0
        }
    }

    /**
     * Each branch resets the type to NONE so the action fires only once. For example, PLAY_AGAIN
     * posts FinishScreenAction.PLAY_AGAIN and leaves NONE. A NONE type only clears and posts
     * nothing.
     */
    fun setFinishScreenActionForInterstitial() {
        when (currentInterstitialType) {
            InterstitialType.BACK_TO_EDITOR -> {
                currentInterstitialType = InterstitialType.NONE
                setFinishScreenAction(FinishScreenAction.BACK_TO_EDITOR)
            }

            InterstitialType.PLAY_AGAIN -> {
                currentInterstitialType = InterstitialType.NONE
                setFinishScreenAction(FinishScreenAction.PLAY_AGAIN)
            }

            InterstitialType.SAVE -> {
                currentInterstitialType = InterstitialType.NONE
                setFinishScreenAction(FinishScreenAction.SAVE)
            }

            else -> {
                currentInterstitialType = InterstitialType.NONE
            }
        }
    }

    fun saveImageToGallery(context: Context, bitmap: Bitmap) {
        viewModelScope.launch(Dispatchers.IO) {
            val appDirectoryName = context.resources.getString(R.string.gallery_album_name)
            // The millisecond timestamp gives each gallery save a distinct name.
            val filename = "${System.currentTimeMillis()}.png"
            val appDirectoryPath: String //For API level<29

            val compressImageBlock: (OutputStream) -> Boolean = {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, it)
            }

            // Android Q and later insert through MediaStore into DCIM/<album name>. Earlier
            // versions write the file straight into the public DCIM folder.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                val values = ContentValues().apply {
                    put(MediaStore.Images.ImageColumns.DISPLAY_NAME, filename)
                    put(MediaStore.Images.ImageColumns.MIME_TYPE, "image/png")
                    put(MediaStore.Images.ImageColumns.RELATIVE_PATH, Environment.DIRECTORY_DCIM + "/" + appDirectoryName)
                }

                val contentResolver = context.contentResolver
                // If insert returns null, nothing is written. If openOutputStream returns null,
                // the compress block is skipped.
                contentResolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values)?.also {
                    contentResolver.openOutputStream(it)?.use(compressImageBlock)
                    contentResolver.update(it, values, null, null)
                }

            } else {
                @Suppress("DEPRECATION")
                appDirectoryPath = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM).toString() + File.separator + appDirectoryName
                val fileDirectory = File(appDirectoryPath)
                // Creates the album folder on the first save.
                if (!fileDirectory.exists()) {
                    fileDirectory.mkdir()
                }

                val file = File(appDirectoryPath, filename)

                file.outputStream().use(compressImageBlock)

                // Make the new file visible to the media scanner
                MediaScannerConnection.scanFile(context, arrayOf(file.toString()), arrayOf("image/png"), null)
            }
            // Uses postValue because this runs on an IO thread, and setValue off the main thread
            // throws.
            isImageSaved.postValue(true)
        }
    }

    fun getIsImageSaved(): MutableLiveData<Boolean> {
        return isImageSaved
    }

    fun setIsImageSaved(isSaved: Boolean) {
        isImageSaved.value = isSaved
    }

    /**
     * The default path is the one recorded by the last saveImageInternal call.
     */
    fun shareAvatarImage(activity: Activity, path: String = shareImagePath) {
        val imageFile = File(path)
        // The authority must match the FileProvider that declares this file's directory, or
        // getUriForFile throws.
        val toShareImageUri = FileProvider.getUriForFile(activity, "com.example.My.Doll.Design.Avatar.Creator", imageFile)

        toShareImageUri?.let {
            val shareIntent = Intent().apply {
                action = Intent.ACTION_SEND
                // Lets the receiving app read the content URI without storage permission.
                addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                setDataAndType(toShareImageUri, activity.contentResolver.getType(toShareImageUri))
                putExtra(Intent.EXTRA_STREAM, toShareImageUri)
                type = "image/*"
            }

            try {
                activity.startActivity(
                    Intent.createChooser(
                        shareIntent, activity.resources.getString(R.string.txtShareTo)
                    )
                )
            } catch (e: ActivityNotFoundException) {
                // Failures are only logged, so the user sees no chooser and no message.
                e.printStackTrace()
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }

    /**
     * The first call writes the bitmap on IO and posts the ready flag, and ShareImageReadyObserver
     * then opens the chooser. After a successful save, later calls share the stored file and
     * ignore the given bitmap.
     */
    fun shareAvatarImage(activity: Activity, bitmap: Bitmap) {
        if (isShareImageSaved) {
            shareAvatarImage(activity, shareImagePath)
        } else {
            viewModelScope.launch(Dispatchers.IO) {
                isShareImageSaved = saveImageInternal(activity.applicationContext, bitmap)
                isShareImageReady.postValue(true)
            }
        }
    }

    /**
     * Writes to the app-specific Pictures folder under the fixed name image_share.png, so each
     * call overwrites the previous share file. It returns false only when the folder cannot be
     * created.
     */
    private fun saveImageInternal(context: Context, bitmap: Bitmap): Boolean {
        val directory = File(context.getExternalFilesDir(Environment.DIRECTORY_PICTURES).toString())

        // Creates directory if not created
        if (!directory.exists() && !directory.mkdirs()) {
            Log.e("PhotoHandler", "Can't create directory to save image.")
            return false
        }
        shareImagePath = directory.path + File.separator + Constants.SHARE_IMAGE_NAME

        val file: File = File(shareImagePath)
        file.outputStream().use { fileOutputStream: OutputStream ->
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, fileOutputStream)
        }
        return true
    }

    fun getIsShareImageReady(): MutableLiveData<Boolean> {
        return isShareImageReady
    }

    /**
     * Uses setValue, so this must be called on the main thread.
     */
    fun setIsShareImageReady(isReady: Boolean) {
        isShareImageReady.value = isReady
    }

    fun setFinishScreenAction(action: FinishScreenAction) {
        finishScreenAction.value = action
    }

    /**
     * Returns the mutable holder so the fragment can observe the action and set it back.
     */
    fun getFinishScreenAction(): MutableLiveData<FinishScreenAction> {
        return finishScreenAction
    }
}
