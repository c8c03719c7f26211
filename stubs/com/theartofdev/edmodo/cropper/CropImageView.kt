// Stand-in for com.theartofdev.edmodo:android-image-cropper (not served here): hands on to the
// served fork's com.canhub.cropper.CropImageView. The fork's class is final, so this view holds one
// filling it and passes the crop screen's calls on to it. Inflates from XML under this name.
package com.theartofdev.edmodo.cropper

import android.content.Context
import android.graphics.Bitmap
import android.net.Uri
import android.util.AttributeSet
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import javax.microedition.khronos.egl.EGLContext

class CropImageView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    FrameLayout(context, attrs) {

    // Gets the XML attributes too (the fork's own crop settings), but not this view's id.
    private val cropper = com.canhub.cropper.CropImageView(context, attrs).also { it.id = View.NO_ID }

    init {
        presetMaxTextureSizeWhereNoGl()
        addView(
            cropper,
            LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        )
    }

    fun setAspectRatio(aspectRatioX: Int, aspectRatioY: Int) {
        cropper.setAspectRatio(aspectRatioX, aspectRatioY)
    }

    fun setImageUriAsync(uri: Uri) {
        cropper.setImageUriAsync(uri)
    }

    val croppedImage: Bitmap?
        get() = cropper.getCroppedImage()

    private companion object {
        // What the fork itself uses when its GL query of the largest texture size fails.
        const val FALLBACK_MAX_TEXTURE_SIZE = 2048

        private var checked = false

        /**
         * The fork asks EGL for the largest texture size the first time it decodes an image. Where
         * EGL has no native side (the Robolectric host) that throws a LinkageError, which the fork
         * does not catch, and the image never loads. There the fork's fallback size is set first.
         */
        fun presetMaxTextureSizeWhereNoGl() {
            if (checked) return
            checked = true
            try {
                EGLContext.getEGL()
                return
            } catch (e: LinkageError) {
                // No EGL here: fall through.
            }
            try {
                val field = Class.forName("com.canhub.cropper.BitmapUtils")
                    .getDeclaredField("mMaxTextureSize")
                field.isAccessible = true
                if (field.getInt(null) == 0) field.setInt(null, FALLBACK_MAX_TEXTURE_SIZE)
            } catch (e: ReflectiveOperationException) {
                // Another fork version: nothing to preset.
            }
        }
    }
}
