/*
 * UI helpers for reading screen width, debouncing clicks and running a translate animation with a
 * completion callback; the debounce keeps one timestamp shared by all callers.
 */
package com.example.gallerylibrary.helpers

import android.app.Activity
import android.os.SystemClock
import android.util.DisplayMetrics
import android.view.View
import android.view.animation.Animation
import android.view.animation.TranslateAnimation

class HelperManager {
    companion object {
        /**
         * Time of the last accepted click, in elapsedRealtime milliseconds.
         */
        private var mLastClickTime: Long = 0
        fun getScreenWidth(activity: Activity): Int {
            val displayMetrics = DisplayMetrics()
            // Fills the metrics from the activity's default display; the width is in pixels.
            activity.windowManager.defaultDisplay.getMetrics(displayMetrics)
            return displayMetrics.widthPixels
        }

        /**
         * Returns true within 500 ms of the last accepted click without moving the timestamp; e.g.
         * accepted at 1000, a call at 1300 returns true, and one at 1600 returns false and stores
         * 1600.
         */
        fun isCrazyTesterClickDetected(): Boolean {
            if (SystemClock.elapsedRealtime() - mLastClickTime < 500) {
                return true
            }
            mLastClickTime = SystemClock.elapsedRealtime()
            return false
        }

        fun startTranslateAnimation(
            v: View?, time: Long,
            fromXDelta: Float, toXDelta: Float, fromYDelta: Float, toYDelta: Float,
            doActionAfterAnimationEnd: () -> Unit
        ) {
            val anim = TranslateAnimation(fromXDelta, toXDelta, fromYDelta, toYDelta)
            anim.duration = time

            anim.setAnimationListener(object : Animation.AnimationListener {
                override fun onAnimationRepeat(p0: Animation?) {
                }

                // The callback runs only here, not on start or repeat.
                override fun onAnimationEnd(p0: Animation?) {
                    doActionAfterAnimationEnd()
                }

                override fun onAnimationStart(p0: Animation?) {
                }

            })

            // With a null view nothing starts, so the callback never runs.
            v?.startAnimation(anim)
        }
    }
}
