/*
 * Decides when the splash screen ends. A countdown timer started at construction ends it after
 * MAX_SPLASH_DURATION seconds, unless a caller ends it earlier through setRemoveSplashScreen. The
 * first true request stops the timer, sets isSplashScreenRemoved, and posts true about 300 ms
 * later; any later request is ignored.
 */
package com.lanvanex.screens.splash

import android.os.CountDownTimer
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

class SplashScreenViewModel : ViewModel() {

    private val removeSplashScreen = MutableLiveData<Boolean>()
    private var splashTimer: CountDownTimer? = null
    /**
     * Public and mutable; the fragment reads it to decide whether a loaded ad may still be shown.
     */
    var isSplashScreenRemoved = false

    init {
        splashTimer = getSplashTimer().apply {
            start()
        }
    }

    fun setRemoveSplashScreen(removeSplashScreen: Boolean) {
        // For example, if the timer finishes and the ad closes afterwards, the second call returns
        // here and nothing is posted twice.
        if (isSplashScreenRemoved) {
            return
        }
        if (removeSplashScreen) {
            stopSplashTimer()
            isSplashScreenRemoved = true
        }
        // A false value is also posted, but it leaves the flag and timer untouched.
        viewModelScope.launch {
            delay(300)
            this@SplashScreenViewModel.removeSplashScreen.postValue(removeSplashScreen)
        }
    }

    fun stopSplashTimer() {
        splashTimer?.cancel()
        splashTimer = null
    }

    override fun onCleared() {
        stopSplashTimer()
    }

    fun getRemoveSplashScreen(): MutableLiveData<Boolean> {
        return removeSplashScreen
    }

    private fun getSplashTimer(durationSeconds: Int = MAX_SPLASH_DURATION): CountDownTimer {
        // With the default, the timer runs 15 * 1000L = 15000 ms and ticks every 1000 ms with no
        // tick work.
        return object : CountDownTimer(durationSeconds * 1000L, 1000) {
            override fun onTick(millisUntilFinished: Long) {}

            override fun onFinish() {
                setRemoveSplashScreen(true)
            }
        }
    }

    companion object {
        private const val MAX_SPLASH_DURATION = 15
    }
}
