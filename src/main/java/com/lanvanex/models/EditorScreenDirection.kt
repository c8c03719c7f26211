/*
 * Lists where the editor screen can lead, with NONE for no target.
 */
package com.lanvanex.models

enum class EditorScreenDirection {
    NONE,
    HOME_SCREEN,
    FINISH_SCREEN
}
