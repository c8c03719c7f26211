/*
 * AvatarView stacks full-size ImageView layers in a ConstraintLayout kept at a 720:1280 ratio, and
 * shows an avatar by filling those layers with drawables. Each AvatarElement picks a layer by
 * using its id as a child index, and its value is resolved to a drawable by name. Layers must
 * exist before setElement runs, so setNumberOfElements or setElements has to be called first.
 */
package com.lanvanex.custom_components

import android.content.Context
import android.util.AttributeSet
import android.util.Log
import android.widget.ImageView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import com.lanvanex.helpers.HelperManager
import com.lanvanex.models.AvatarElement

class AvatarView : ConstraintLayout {

    companion object {
        private const val TAG = "AvatarView"
    }

    /**
     * Count of layers from the last rebuild; setElements compares it with the list size to decide
     * whether to rebuild.
     */
    private var numberOfElements: Int = 0

    // View init and layout params
    private fun initView() {
        layoutParams = getAvatarLayoutParams()
    }

    private fun getAvatarLayoutParams(): LayoutParams {
        // Size 0 with constraints on all four sides means match constraints, so dimensionRatio can
        // size the view at 720:1280 inside the parent.
        val layoutParams = LayoutParams(0, 0)
        layoutParams.apply {
            leftToLeft = LayoutParams.PARENT_ID
            rightToRight = LayoutParams.PARENT_ID
            topToTop = LayoutParams.PARENT_ID
            bottomToBottom = LayoutParams.PARENT_ID
            dimensionRatio = "720:1280"
        }

        return layoutParams
    }

    // Setters

    fun setNumberOfElements(numberOfElements: Int) {
        // Drawables and backgrounds are cleared on each old layer before the layers are removed.
        for (index in 0 until childCount) {
            val elementView = getChildAt(index)
            if (elementView is ImageView) {
                elementView.setImageDrawable(null)
                elementView.setBackgroundResource(0)
            }
        }
        removeAllViews()

        this.numberOfElements = numberOfElements
        for (i in 0 until numberOfElements) {
            addView(getElementView())
        }
    }

    // Getters

    fun getNumberOfElements(): Int {
        return numberOfElements
    }

    private fun getElementView(): ImageView {
        return ImageView(context).apply {
            layoutParams = getAvatarLayoutParams()
        }
    }


    // <id, name> pair
    fun setElement(avatarElement: AvatarElement) {
        try {
            // if it has a valid name
            if (avatarElement.id != -1 && avatarElement.value.isNotEmpty()) {
                val element = getChildAt(avatarElement.id) as ImageView
                element.setImageDrawable(
                    ContextCompat.getDrawable(
                        context,
                        HelperManager.getDrawableIdentifier(context, avatarElement.value)
                    )
                )
            }
        } catch (e: Exception) {
            Log.e(TAG, e.message, e)
        }
    }

    fun setElements(avatarElements: List<AvatarElement>) {
        // With 3 layers and a new list of 3 elements, nothing runs, so the images already shown
        // stay.
        if (numberOfElements != avatarElements.size) {
            setNumberOfElements(avatarElements.size)
            for (avatarElement in avatarElements) {
                setElement(avatarElement)
            }
        }
    }

    fun setElementsAndRefresh(avatarElements: List<AvatarElement>) {
        // Always rebuilds the layers and reapplies every element, even when the count is
        // unchanged.
        setNumberOfElements(avatarElements.size)
        for (avatarElement in avatarElements) {
            setElement(avatarElement)
        }
    }


    // Delete UI
    fun deleteElement(id: Int) {
        try {
            // Only the image is cleared and the layer stays, so the indices of later layers do not
            // shift.
            val element = getChildAt(id) as ImageView
            element.setImageDrawable(null)
        } catch (e: Exception) {
            Log.e(TAG, e.message, e)
        }
    }


    // Constructor

    init {
        // Runs after the super call in every constructor, so each instance gets the ratio layout
        // params.
        initView()
    }

    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(
        context,
        attrs,
        defStyleAttr
    )

    constructor(context: Context, attrs: AttributeSet?) : this(context, attrs, 0)

    constructor(context: Context) : this(context, null, 0)

}
