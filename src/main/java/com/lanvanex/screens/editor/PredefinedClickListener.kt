/*
 * Click handler on the editor: a tap within 500 ms of the last accepted one is ignored; otherwise
 * the view plays its click animation and the fragment's predefined action runs in a coroutine of
 * the view's lifecycle.
 */
package com.lanvanex.screens.editor

import android.view.View
import androidx.lifecycle.lifecycleScope
import com.lanvanex.helpers.HelperManager
import com.lanvanex.utils.clickAnimation
import kotlinx.coroutines.launch

internal class PredefinedClickListener(
    private val fragment: EditorScreenFragment
): View.OnClickListener {
    override fun onClick(view: View) {
        if (!HelperManager.isCrazyTesterClickDetected()) {
            view.clickAnimation()
            fragment.viewLifecycleOwner.lifecycleScope.launch {
                fragment.onPredefinedClick()
            }
        }
    }
}
