/*
 * Application class whose companion object holds process-wide counters for back presses and avatar
 * finishes on the edit and finish screens.
 */
package com.lanvanex.application

import androidx.multidex.MultiDexApplication

class UIApplication : MultiDexApplication() {
    companion object {
        var onBackPressedCounterEditScreen = 0
        var onFinishAvatarCounterEditScreen = 0
        var onBackPressedCounterFinishScreen = 0

        /**
         * Zeroes all three counters together.
         */
        fun resetInterstitialCounters(){
            onBackPressedCounterEditScreen = 0
            onFinishAvatarCounterEditScreen = 0
            onBackPressedCounterFinishScreen = 0
        }

    }
}
