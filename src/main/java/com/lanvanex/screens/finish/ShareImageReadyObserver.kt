/*
 * Reacts when the view model reports that the share image has been written. If the write succeeded
 * it opens the share chooser, then it hides the loading view after a delay and resets the flag.
 */
package com.lanvanex.screens.finish

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.lifecycle.Observer
import androidx.lifecycle.lifecycleScope
import com.lanvanex.R
import com.lanvanex.utils.setViewGone
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

class ShareImageReadyObserver(
    private val fragment: FinishScreenFragment,
    private val viewModel: FinishScreenViewModel
) : Observer<Boolean> {

    override fun onChanged(isShareImageReady: Boolean) {
        if (isShareImageReady) {
            // A failed save leaves isShareImageSaved false, so no chooser opens, but the loading
            // view below is still hidden.
            if (viewModel.isShareImageSaved) {
                viewModel.shareAvatarImage(fragment.requireActivity())
            }

            // Keep the loading view for 2 seconds, then hide it and re-enable the buttons
            fragment.viewLifecycleOwner.lifecycleScope.launch {
                delay(2000L)
                fragment.requireView().findViewById<ConstraintLayout>(R.id.clLoadingHolder).setViewGone().also {
                    fragment.enableButtonsSaveAndShare()
                }
            }
            // Resetting makes the flag one-shot, and the false value that then reaches this
            // observer is skipped by the check above.
            viewModel.setIsShareImageReady(false)
        }
    }
}
