/*
 * Flags that resume was called, which stops the pause closure from pausing from then on. It then
 * restarts the player only if music is on, loaded, initialized, not playing and had been started
 * before.
 */
package com.lanvanex.helpers

import android.util.Log
import kotlinx.coroutines.CoroutineScope

internal class SoundManagerResumeBackgroundMusicClosure : suspend (CoroutineScope) -> Unit {

    override suspend fun invoke(scope: CoroutineScope) {
        try {
            SoundManager.isResumedCalled = true
            if (SoundManager.isBackgroundMusicOn && SoundManager.isBackgroundMusicLoaded &&
                SoundManager.isMediaPlayerInitialized && !SoundManager.mediaPlayer.isPlaying &&
                SoundManager.isBackgroundMusicStarted)
                SoundManager.mediaPlayer.start()
        }
        catch (e: Exception) {
            Log.e("SoundManager", e.message, e)
            // After a failed restart, the loaded flag is cleared so the play, pause and state
            // closures all skip the player.
            SoundManager.isBackgroundMusicLoaded = false
        }
    }
}
