package com.lanvanex.helpers

import android.media.MediaPlayer
import kotlin.jvm.internal.MutablePropertyReference0Impl

internal class SoundManagerLoadBackgroundMusicClosure1x1(manager: SoundManager) :
    MutablePropertyReference0Impl(manager, SoundManager::class.java, "mediaPlayer", "getMediaPlayer()Landroid/media/MediaPlayer;", 0) {

    override fun get(): Any? {
        return (this.receiver as SoundManager).mediaPlayer
    }

    override fun set(value: Any?) {
        (this.receiver as SoundManager).mediaPlayer = value as MediaPlayer
    }
}
