/*
 * Wraps a CustomTextView built from a TextSticker in a wrap-content holder centred in its
 * ConstraintLayout parent, with a hidden delete button on its top-right corner. Children are added
 * in a one-shot pre-draw callback, which runs after the secondary constructor has stored
 * textSticker and maxHolderWidth. The text view is added first and the button second.
 * setIsViewSelected shows the button and the border when the view is selected and hides them
 * otherwise.
 */
package com.lanvanex.custom_components

import android.content.Context
import android.util.AttributeSet
import android.util.Log
import android.widget.ImageView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.core.view.OneShotPreDrawListener
import com.lanvanex.R
import com.lanvanex.models.TextSticker
import com.lanvanex.utils.setViewGone
import com.lanvanex.utils.setViewVisible

class TextStickerView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyle: Int = 0
) : ConstraintLayout(context, attrs, defStyle) {

    /**
     * This is a default TextSticker until the three-argument constructor replaces it, and
     * getSticker returns this same instance.
     */
    private var textSticker = TextSticker()
    private var maxHolderWidth = 0

    fun getSticker() = textSticker

    constructor(context: Context, textSticker: TextSticker, maxHolderWidth: Int) : this(context) {
        this.maxHolderWidth = maxHolderWidth
        this.textSticker = textSticker
    }

    init {
        initTextStickerView()
    }

    private fun initTextStickerView() {
        OneShotPreDrawListener.add(this) {
            setParentLayoutParams()
            setTextView()
            // The button scales with the text size: a size of 40 gives a 36 px button, shifted 18
            // right and 18 up.
            setDeleteStickerButton(
                (textSticker.size * 0.9f).toInt()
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
        button.translationX = buttonSize / 2f
        button.translationY = -buttonSize / 2f
        addView(button)
    }

    private fun setParentLayoutParams() {
        // Wrap content lets the holder take the size of the text view, unlike the fixed square
        // used for image stickers.
        val params = LayoutParams(
            LayoutParams.WRAP_CONTENT,
            LayoutParams.WRAP_CONTENT
        )
        params.leftToLeft = LayoutParams.PARENT_ID
        params.rightToRight = LayoutParams.PARENT_ID
        params.topToTop = LayoutParams.PARENT_ID
        params.bottomToBottom = LayoutParams.PARENT_ID
        clipChildren = false
        clipToPadding = false
        layoutParams = params
    }

    private fun setTextView() {
        // The same TextSticker object and maxHolderWidth are handed to CustomTextView.
        addView(CustomTextView(context, textSticker, maxHolderWidth))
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
            setViewBorder(0)
        }
    }

    // The delete button is added after the text view, so it sits at index 1
    private fun getDeleteButtonView() = try {
        // The nullable cast yields null while there is no child at index 1. A child of another
        // type throws ClassCastException, which is logged and turned into null.
        getChildAt(1) as ImageView?
    } catch (e: Exception) {
        Log.e(TAG, e.message, e)
        null
    }

    companion object {
        private const val TAG = "TextStickerView"
    }
}
