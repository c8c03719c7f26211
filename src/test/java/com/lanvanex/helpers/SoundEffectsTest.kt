/*
 * Exercises SoundManager's shared sound pool under Robolectric in one ordered pass: load a raw
 * resource, play it once and then looped, then pause, resume and stop it, and check that muting
 * blocks playback. SoundManager is a singleton, so the sound state is switched back on at the end
 * for later tests.
 */
package com.lanvanex.helpers

import com.lanvanex.R
import com.lanvanex.TestApp
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class SoundEffectsTest {

    @Test
    fun effectsLoadPlayOnceAndLoopedStopPauseResumeAndMute() {
        val sound = R.raw.bg_sound
        SoundManager.setSoundState(true)
        SoundManager.initSoundPool(RuntimeEnvironment.getApplication(), 2)
        assertFalse(SoundManager.isSoundLoaded(sound))
        SoundManager.loadSounds(RuntimeEnvironment.getApplication(), sound)
        TestApp.idleUntil { SoundManager.isSoundLoaded(sound) }

        assertTrue(SoundManager.playSounds(intArrayOf(sound)))
        assertTrue(SoundManager.playSounds(intArrayOf(sound), withLoop = true))
        val pool = shadowOf(SoundManager.soundPool)
        // Robolectric's shadow pool records every play call, and loop 0 means once while -1 means
        // forever, so the two plays show up as [0, -1] in call order.
        assertEquals(listOf(0, -1), pool.getResourcePlaybacks(sound).map { it.loop })
        assertEquals(2, SoundManager.getSoundByResID(sound)!!.streamID.size)

        assertTrue(SoundManager.pauseSounds(sound))
        assertTrue(SoundManager.resumeSounds(sound))
        assertTrue(SoundManager.stopSounds(sound))
        // Stopping clears the stream IDs kept for that resource, which held one per play.
        assertTrue(SoundManager.getSoundByResID(sound)!!.streamID.isEmpty())
        assertFalse("not loaded", SoundManager.stopSounds(R.raw.bg_sound + 1))

        SoundManager.setSoundState(false)
        assertFalse(SoundManager.playSounds(intArrayOf(sound)))
        // The muted play added no playback record, so the count stays at the two from before.
        assertEquals(2, pool.getResourcePlaybacks(sound).size)
        SoundManager.setSoundState(true)
    }
}
