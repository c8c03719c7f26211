/*
 * Acts on the editor's close direction: HOME_SCREEN pops the editor off the back stack,
 * FINISH_SCREEN opens the finish screen 100 ms later, and null or any other value does nothing.
 */
package com.lanvanex.screens.editor

import androidx.lifecycle.Observer
import androidx.lifecycle.lifecycleScope
import androidx.navigation.fragment.findNavController
import com.lanvanex.models.EditorScreenDirection
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

internal class CloseEditorScreenObserver(
    private val fragment: EditorScreenFragment
): Observer<EditorScreenDirection> {

    override fun onChanged(editorDirection: EditorScreenDirection?) {
        if (editorDirection != null) {
            when(editorDirection) {
                EditorScreenDirection.HOME_SCREEN -> {
                    fragment.findNavController().popBackStack()
                }
                EditorScreenDirection.FINISH_SCREEN -> {

                    // Reset to NONE first, so a repeat delivery of the same value cannot open the
                    // finish screen twice.
                    fragment.viewModel.setCloseEditorScreen(EditorScreenDirection.NONE)

                    // The view's lifecycle scope cancels the delayed open if the view is destroyed
                    // within those 100 ms.
                    fragment.viewLifecycleOwner.lifecycleScope.launch {
                        delay(100)
                        fragment.openFinishScreen()
                    }
                }
                else -> {
                }
            }
        }
    }
}
