/*
 * Exposes a SoundManager's soundPool as a property reference bound to that manager, so code that
 * takes a property reference can read or replace it.
 */
package com.lanvanex.helpers

import android.media.SoundPool
import kotlin.jvm.internal.MutablePropertyReference0Impl

// Reference to SoundManager.soundPool
internal class SoundManagerSoundPoolReference(manager: SoundManager) : MutablePropertyReference0Impl(
    manager, SoundManager::class.java, "soundPool", "getSoundPool()Landroid/media/SoundPool;", 0) {

    override fun get(): Any? = (receiver as SoundManager).soundPool

    /**
     * The value is cast to a non-null SoundPool, so null or any other type throws.
     */
    override fun set(value: Any?) {
        (receiver as SoundManager).soundPool = value as SoundPool
    }
}
