/*
 * Exposes a SoundManager's mediaPlayer as a property reference bound to that manager, so code that
 * takes a property reference can read or replace its player.
 */
package com.lanvanex.helpers

import android.media.MediaPlayer
import kotlin.jvm.internal.MutablePropertyReference0Impl

// Reference to SoundManager.mediaPlayer
internal class SoundManagerMediaPlayerReference(manager: SoundManager) : MutablePropertyReference0Impl(
    manager, SoundManager::class.java, "mediaPlayer", "getMediaPlayer()Landroid/media/MediaPlayer;", 0) {

    override fun get(): Any? = (receiver as SoundManager).mediaPlayer

    /**
     * The value is cast to a non-null MediaPlayer, so null or any other type throws.
     */
    override fun set(value: Any?) {
        (receiver as SoundManager).mediaPlayer = value as MediaPlayer
    }
}
