/*
 * Records the holder's current size as both its first and its redraw size, then clears the sticker
 * holder and has the fragment draw its stickers again.
 */
package com.lanvanex.screens.editor

import android.util.Size
import android.view.View
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.lifecycle.lifecycleScope
import com.lanvanex.R
import kotlinx.coroutines.launch

class RedrawStickersOnPreDraw(private val view: View, private val fragment: EditorScreenFragment): Runnable {
    override fun run() {
        fragment.firstStickerHolderSize = Size(view.width, view.height)
        fragment.reDrawStickerHolderSize = Size(view.width, view.height)

        // The sizes are set before the coroutine starts, so a ReTranslateStickersOnPreDraw run
        // soon after already compares against them.
        fragment.viewLifecycleOwner.lifecycleScope.launch {
            fragment.view!!.findViewById<ConstraintLayout>(R.id.clStickerHolder).removeAllViews()
            fragment.redrawStickers()
        }

    }
}
