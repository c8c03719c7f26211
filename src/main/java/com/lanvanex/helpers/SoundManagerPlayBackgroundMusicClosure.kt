/*
 * Starts the background player when music is switched on, loaded, initialized and not already
 * playing. It then marks the player as started so the resume closure may restart it later.
 * Exceptions are swallowed silently.
 */
package com.lanvanex.helpers

import kotlinx.coroutines.CoroutineScope

internal class SoundManagerPlayBackgroundMusicClosure : suspend (CoroutineScope) -> Unit {

    override suspend fun invoke(scope: CoroutineScope) {
        try {
            if (SoundManager.isBackgroundMusicOn && SoundManager.isBackgroundMusicLoaded &&
                SoundManager.isMediaPlayerInitialized && !SoundManager.mediaPlayer.isPlaying) {
                SoundManager.mediaPlayer.start()
                SoundManager.isBackgroundMusicStarted = true
            }
        }
        catch (ignored: Exception) {}
    }
}
