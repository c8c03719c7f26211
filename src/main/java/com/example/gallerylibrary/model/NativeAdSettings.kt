/*
 * Mutable value holder for native ad appearance options.
 */
package com.example.gallerylibrary.model

/**
 * Every field has a default, so NativeAdSettings() gives both toggles off, colors and padding
 * zero, and bigNative true.
 */
data class NativeAdSettings(
    var radiusEnabled: Boolean = false,
    var strokeEnabled: Boolean = false,
    var bgdColor: Int = 0,
    var titleColor: Int = 0,
    var ctaTextColor: Int = 0,
    var ctaBgdColor: Int = 0,
    var ctaStrokeColor: Int = 0,
    var nativeContainerPaddingPercent: Float = 0f,
    var bigNative: Boolean = true
)
