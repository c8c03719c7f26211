/*
 * Holds the avatar editor's shared state: the background (a gallery bitmap or a drawable id), the
 * measured size of the background view, and the latest composed avatar bitmap.
 * initAvatarController runs first; off the main thread it loads categories and unlocked elements,
 * then sets the flag returned by getIsCategoryLoaded. createAvatarImage renders on Dispatchers.IO
 * through AvatarController with the background from getAvatarBackground and posts the result to
 * createdAvatar, whose bitmap removeCreatedAvatar recycles.
 */
package com.lanvanex.shared_view_models

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Point
import android.util.Size

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope

import com.lanvanex.controllers.AvatarController
import com.lanvanex.models.AvatarElement
import com.lanvanex.models.StickerData

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class MainViewModel : ViewModel() {

    private val isCategoriesLoaded = MutableLiveData(false)
    var bitmapFromGallery: Bitmap? = null
    var createdAvatar: MutableLiveData<Bitmap> = MutableLiveData()
        private set
    private var backgroundDrawableId = 0
    /**
     * Raised by each createAvatarImage call and set back to 0 once a result is posted.
     */
    private var jobId = 0
    private val backgroundAvatarViewSize = Point(0, 0)

    companion object {
        const val TAG = "MainViewModel"
    }

    fun initAvatarController(context: Context) {
        viewModelScope.launch(Dispatchers.IO) {
            AvatarController.loadCategories(context)
            AvatarController.initUnlockedElements()
            isCategoriesLoaded.postValue(true)
        }
    }

    fun setBackgroundSize(width: Int, height: Int) {
        backgroundAvatarViewSize.x = width
        backgroundAvatarViewSize.y = height
    }

    /**
     * Returns the same mutable Point, so callers see later setBackgroundSize updates.
     */
    fun getBackgroundSize(): Point {
        return backgroundAvatarViewSize
    }

    fun setBackgroundDrawableId(drawableId: Int) {
        backgroundDrawableId = drawableId
    }

    fun getBackgroundDrawableId(): Int {
        return backgroundDrawableId
    }

    fun resetBackground() {
        bitmapFromGallery = null
        backgroundDrawableId = 0
    }

    fun createAvatarImage(
        context: Context,
        avatarElements: List<AvatarElement>,
        stickers: List<StickerData>,
        avatarImageSize: Size,
    ) {
        jobId++
        viewModelScope.launch(Dispatchers.IO) {
            // Read when the coroutine starts; if a newer call has raised jobId by the time
            // rendering finishes, this bitmap is recycled rather than posted.
            val startedJobId = jobId
            val bitmap = AvatarController.createImage(
                context,
                avatarElements,
                stickers,
                avatarImageSize,
                getAvatarBackground(context)
            )

            // Only publish the result if no newer request was started meanwhile
            if (startedJobId == jobId) {
                createdAvatar.postValue(bitmap)
                jobId = 0
            } else {
                if (!bitmap.isRecycled)
                    bitmap.recycle()
            }
        }
    }

    fun removeCreatedAvatar() {
        createdAvatar.value?.let {
            if (!it.isRecycled) {
                it.recycle()
            }
            // Uses setValue, so this must run on the main thread; observers then receive null.
            createdAvatar.value = null
        }
    }

    /**
     * A gallery bitmap wins; otherwise the drawable resource is decoded again on each call.
     */
    private fun getAvatarBackground(context: Context): Bitmap =
        bitmapFromGallery
            ?: BitmapFactory.decodeResource(context.resources, backgroundDrawableId)


    fun getIsCategoryLoaded() = isCategoriesLoaded

}
