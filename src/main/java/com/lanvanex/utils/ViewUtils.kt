/*
 * View helpers for visibility, enabled state and short alpha animations that accept a null
 * receiver: each does nothing then, and isVisible returns false.
 */
package com.lanvanex.utils

import android.view.View
import android.view.animation.AlphaAnimation
import android.view.animation.DecelerateInterpolator

fun View?.setViewVisible() {
    this?.visibility = View.VISIBLE
}

fun View?.setViewGone() {
    this?.visibility = View.GONE
}

fun View?.setViewInvisible() {
    this?.visibility = View.INVISIBLE
}

fun View?.isVisible(): Boolean = this?.visibility == View.VISIBLE

fun View?.disable() {
    this?.isEnabled = false
}

fun View?.enable() {
    this?.isEnabled = true
}

/**
 * Half opacity shows the disabled state.
 */
fun View?.disableWithAlpha() {
    this?.alpha = 0.5f
    this?.disable()
}

fun View?.enableWithAlpha() {
    this?.alpha = 1f
    this?.enable()
}


/**
 * A 100 ms dip to 80% opacity; without fillAfter, the view returns to full alpha.
 */
fun View?.clickAnimation() {
    val animation = AlphaAnimation(1F, 0.8F)
    animation.duration = 100L
    this?.startAnimation(animation)
}

fun View?.startFadeInAnimation(duration: Long, delay: Long) {
    if (this != null) {
        // Fades in with deceleration after a delay in ms; fillAfter keeps the final opaque frame.
        val fadeIn = AlphaAnimation(0.0f, 1.0f)
        fadeIn.interpolator = DecelerateInterpolator()

        fadeIn.duration = duration
        fadeIn.fillAfter = true
        fadeIn.startOffset = delay

        visibility = View.INVISIBLE
        startAnimation(fadeIn)
    }
}
