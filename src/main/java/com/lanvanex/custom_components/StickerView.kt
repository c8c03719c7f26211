/*
 * Builds a square sticker holder, stickerWidth on each side and centred in its ConstraintLayout
 * parent, containing the sticker image and a hidden delete button on the top-right corner. All
 * children and layout params are created in a one-shot pre-draw callback. The image is added
 * before the button, so setIsViewSelected can find the button as child 1 and toggle it along with
 * a border background.
 */
package com.lanvanex.custom_components

import android.content.Context
import android.util.AttributeSet
import android.util.Log
import android.widget.ImageView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.core.view.OneShotPreDrawListener
import com.bumptech.glide.Glide
import com.lanvanex.R
import com.lanvanex.helpers.HelperManager
import com.lanvanex.utils.setViewGone
import com.lanvanex.utils.setViewVisible

class StickerView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyle: Int = 0
) : ConstraintLayout(context, attrs, defStyle) {

    /**
     * Stays 0 unless the three-argument constructor is used; it sets both the square size and, at
     * 15%, the button size (200 gives a 30 px button).
     */
    private var stickerWidth = 0
    var sticker = ""
        private set

    constructor(context: Context, sticker: String, stickerWidth: Int) : this(context) {
        this.stickerWidth = stickerWidth
        this.sticker = sticker
    }

    init {
        initStickerView()
    }

    private fun initStickerView() {
        // This work is deferred because the secondary constructor assigns stickerWidth and sticker
        // only after init returns, so building the children directly in init would see 0 and an
        // empty name.
        OneShotPreDrawListener.add(this) {
            setParentLayoutParams()
            setStickerImage()
            setDeleteStickerButton(
                (stickerWidth * 0.15f).toInt()
            )
        }
    }

    private fun setDeleteStickerButton(buttonSize: Int) {
        val button = ImageView(context)

        val params = LayoutParams(buttonSize, buttonSize)
        params.rightToRight = LayoutParams.PARENT_ID
        params.topToTop = LayoutParams.PARENT_ID
        button.setImageDrawable(
            ContextCompat.getDrawable(
                context,
                R.drawable.close_text
            )
        )
        button.layoutParams = params
        button.setViewGone()
        // Shifting by half the size puts the button's centre on the top-right corner: a 30 px
        // button moves 15 right and 15 up.
        button.translationX = buttonSize / 2f
        button.translationY = -buttonSize / 2f
        addView(button)
    }

    private fun setParentLayoutParams() {
        val params = LayoutParams(
            stickerWidth,
            stickerWidth
        )
        params.leftToLeft = LayoutParams.PARENT_ID
        params.rightToRight = LayoutParams.PARENT_ID
        params.topToTop = LayoutParams.PARENT_ID
        params.bottomToBottom = LayoutParams.PARENT_ID
        // Clipping is turned off so the part of the button shifted past the corner is not cut off.
        clipChildren = false
        clipToPadding = false
        layoutParams = params
    }

    private fun setStickerImage() {
        val imageView = ImageView(context)
        imageView.layoutParams = LayoutParams(
            LayoutParams.MATCH_PARENT,
            LayoutParams.MATCH_PARENT
        )
        addView(imageView)

        // Glide loads the drawable id resolved for the sticker name into the full-size image view.
        Glide.with(context)
            .load(
                HelperManager.getDrawableIdentifier(
                    context,
                    sticker
                )
            )
            .into(imageView)
    }

    private fun setViewBorder(borderResId: Int) {
        this.setBackgroundResource(borderResId)
    }

    fun setIsViewSelected(isSelected: Boolean) {
        if (isSelected) {
            getDeleteButtonView()?.apply { setViewVisible() }
            setViewBorder(R.drawable.border_for_sticker)
        } else {
            getDeleteButtonView()?.apply { setViewGone() }
            // A resource id of 0 removes the background, which clears the border.
            setViewBorder(0)
        }
    }

    // The delete button is added after the sticker image, so it sits at index 1
    private fun getDeleteButtonView() = try {
        // getChildAt returns null before the pre-draw callback has added children, and the safe
        // cast gives null for a non-ImageView, so the toggle is skipped in both cases.
        getChildAt(1) as? ImageView
    } catch (e: Exception) {
        Log.e(TAG, e.message, e)
        null
    }

    companion object {
        private const val TAG = "StickerView"
    }
}
