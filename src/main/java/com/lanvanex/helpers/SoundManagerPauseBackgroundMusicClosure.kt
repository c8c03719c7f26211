/*
 * Pauses the background player only while it is initialized, loaded and playing, and only if
 * resume has not yet been flagged. Any exception from the player is logged rather than thrown.
 */
package com.lanvanex.helpers

import android.util.Log
import kotlinx.coroutines.CoroutineScope

internal class SoundManagerPauseBackgroundMusicClosure : suspend (CoroutineScope) -> Unit {

    override suspend fun invoke(scope: CoroutineScope) {
        try {
            if (!SoundManager.isResumedCalled && SoundManager.isBackgroundMusicLoaded &&
                SoundManager.isMediaPlayerInitialized && SoundManager.mediaPlayer.isPlaying)
                SoundManager.mediaPlayer.pause()
        }
        catch (e: Exception) {
            Log.e("SoundManager", e.message, e)
        }
    }
}
