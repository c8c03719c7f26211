package com.lanvanex.custom_components

import android.content.Context
import android.graphics.Canvas
import android.graphics.Rect
import android.graphics.Typeface
import android.os.Build
import android.text.Layout
import android.text.StaticLayout
import android.text.TextPaint
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.view.OneShotPreDrawListener
import com.lanvanex.constants.Constants
import com.lanvanex.models.TextSticker

/**
 * Draws one TextSticker itself through a StaticLayout instead of holding a child text view, and
 * wraps at holderMaxWidth.
 */
class CustomTextView(
    context: Context,
    private val textSticker: TextSticker,
    private val holderMaxWidth: Int
) : ConstraintLayout(context) {

    companion object {
        private const val TAG = "CustomTextView"
    }

    // The sticker text is drawn through a StaticLayout in onDraw()
    private var staticLayout: StaticLayout
    private var staticLayoutWidth: Int = 0
    private var staticLayoutHeight: Int = 0

    init {
        // The layout must be built before the pre-draw listener runs, because that listener reads
        // the width and height set here.
        staticLayout = createStaticLayout()
        initTextStickerView()
    }


    private fun initTextStickerView() {
        // Allow ViewGroup to do on draw method, required when overriding onDraw()
        setWillNotDraw(false)

        // The size is applied just before the first draw, when the view is attached and can take
        // ConstraintLayout params.
        OneShotPreDrawListener.add(this) {
            setParentLayoutParams(staticLayoutWidth, staticLayoutHeight)
        }
    }

    // static layout
    private fun createStaticLayout(): StaticLayout {
        val textPaint = TextPaint()
        textPaint.apply {
            isAntiAlias = true
            // The font file is loaded from the assets "fonts/" folder, and a name with no matching
            // asset makes the load fail.
            textSize = textSticker.size
            color = textSticker.color
            typeface =
                Typeface.create(
                    Typeface.createFromAsset(context.assets, "${Constants.FONTS_FOLDER_NAME}/" + textSticker.font),
                    textSticker.style
                )
        }

        // measure text width
        val textToDraw = textSticker.text
        val bounds = Rect()
        textPaint.getTextBounds(textToDraw, 0, textToDraw.length, bounds)

        // Text wider than holderMaxWidth is wrapped
        val textStaticLayoutWidth =
            if (bounds.width() + bounds.width() / textToDraw.length.coerceAtLeast(1) > holderMaxWidth) holderMaxWidth else bounds.width() + bounds.width() / textToDraw.length.coerceAtLeast(1)

        // Use the constructor if you're targeting an API lower than 23.
        val staticLayout =
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
                // Line spacing is multiplier 1 with no extra and no font padding, so the height is
                // the tight text block in both branches.
                StaticLayout.Builder.obtain(
                    textToDraw,
                    0,
                    textToDraw.length,
                    textPaint,
                    textStaticLayoutWidth
                )
                    .setAlignment(Layout.Alignment.ALIGN_CENTER)
                    .setLineSpacing(0f, 1f)
                    .setIncludePad(false)
                    .build()
            else
                StaticLayout(
                    textToDraw,
                    textPaint,
                    textStaticLayoutWidth,
                    Layout.Alignment.ALIGN_CENTER,
                    1f,
                    0f,
                    false
                )

        // Parent height and width should be as same as a text view height and width.
        // So they have to set after text view creation
        // That's why they are stored in fields
        staticLayoutWidth = staticLayout.width
        staticLayoutHeight = staticLayout.height

        return staticLayout

    }

    // Margins depends on font size
    private fun setParentLayoutParams(width: Int, height: Int) {
        val layoutParams = LayoutParams(width, height)

        layoutParams.apply {
            leftToLeft = LayoutParams.PARENT_ID
            rightToRight = LayoutParams.PARENT_ID
            topToTop = LayoutParams.PARENT_ID
            bottomToBottom = LayoutParams.PARENT_ID

            // The margin scales with the text height: a 100 px tall block gets 30 px on every
            // side.
            val margin = (height * 0.30f).toInt()
            setMargins(margin, margin, margin, margin)
        }

        // 30% margin happens above the original layout width and height
        // that's why these two lines are required
        clipChildren = false
        clipToPadding = false

        this.layoutParams = layoutParams
    }


    override fun onDraw(canvas: Canvas?) {
        super.onDraw(canvas)
        if (canvas != null) {
            // The layout draws from the canvas origin, so the text fills this view from its
            // top-left corner.
            staticLayout.draw(canvas)
        }
    }

}
