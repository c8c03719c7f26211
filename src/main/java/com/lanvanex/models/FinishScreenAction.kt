/*
 * Lists actions picked on the finish screen, with NONE for no action.
 */
package com.lanvanex.models

enum class FinishScreenAction {
    NONE,
    BACK_TO_EDITOR,
    PLAY_AGAIN,
    SAVE,

}
