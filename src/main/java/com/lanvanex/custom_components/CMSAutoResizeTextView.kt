package com.lanvanex.custom_components

import android.content.Context
import android.util.AttributeSet
import me.grantland.widget.AutofitTextView

/**
 * A TextView that shrinks its text size until the text fits its bounds.
 */
class CMSAutoResizeTextView(context: Context, attrs: AttributeSet? = null) : AutofitTextView(context, attrs)
