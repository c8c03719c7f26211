/*
 * Loads each given sound resource into the shared SoundPool at priority 1. It records each
 * resource ID together with the sound ID that the pool returns, and skips IDs that SoundManager
 * already reports as loaded.
 */
package com.lanvanex.helpers

import android.content.Context
import kotlinx.coroutines.CoroutineScope

internal class SoundManagerLoadSoundsClosure(
    private val resIDs: IntArray, private val context: Context
) : suspend (CoroutineScope) -> Unit {

    override suspend fun invoke(scope: CoroutineScope) {
        for (resID in resIDs) {
            if (!SoundManager.isSoundLoaded(resID)) SoundManager.listOfSounds.add(SoundManager.Sound(
                resID, SoundManager.soundPool.load(context, resID, 1)))
        }
    }
}
