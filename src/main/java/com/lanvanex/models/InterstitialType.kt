/*
 * Labels interstitial cases by navigation step, with NONE as the empty case.
 */
package com.lanvanex.models

enum class InterstitialType {
    NONE,
    BACK_TO_HOME,
    FINISH,
    BACK_TO_EDITOR,
    SAVE,
    PLAY_AGAIN,
}
