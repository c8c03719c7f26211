/*
 * Compares the sticker holder's current size with the fragment's reDrawStickerHolderSize and, when
 * they differ, moves each sticker from the old size to the new one, then stores the new size.
 * RedrawStickersOnPreDraw writes the same field, giving this comparison its base.
 */
package com.lanvanex.screens.editor

import android.util.Size
import android.view.View
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.lifecycle.lifecycleScope
import com.lanvanex.R
import kotlinx.coroutines.launch

class ReTranslateStickersOnPreDraw(
    private val view: View,
    private val fragment: EditorScreenFragment
) : Runnable {

    override fun run() {
        val stickerHolderSize = Size(view.width, view.height)

        if (stickerHolderSize != fragment.reDrawStickerHolderSize) {
            // With no stickers, or a last recorded width of 0, the new size is not stored, so the
            // next run still compares against the same old size.
            if (fragment.viewModel.getStickers().isNotEmpty() && fragment.viewModel.lastStickerHolderSize.width != 0) {
                fragment.viewLifecycleOwner.lifecycleScope.launch {
                    repeat(fragment.view!!.findViewById<ConstraintLayout>(R.id.clStickerHolder).childCount) {
                        fragment.viewModel.reTranslateSticker(
                            fragment.view!!.findViewById<ConstraintLayout>(R.id.clStickerHolder).getChildAt(it),
                            stickerHolderSize,
                            fragment.reDrawStickerHolderSize
                        )
                    }

                    // Stored after the loop, so every call above gets the same old size, e.g.
                    // 1080x1200 while the new one is 1080x900.
                    fragment.reDrawStickerHolderSize = stickerHolderSize
                }
            }
        }
    }

}
