/*
 * Stops the background music held by the shared SoundManager player only when music is enabled,
 * loaded, initialized and currently playing, then clears its started flag; any exception is
 * swallowed silently.
 */
package com.lanvanex.helpers

import kotlinx.coroutines.CoroutineScope

internal class SoundManagerStopBackgroundMusicClosure : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        try {
            if (SoundManager.isBackgroundMusicOn && SoundManager.isBackgroundMusicLoaded &&
                SoundManager.isMediaPlayerInitialized && SoundManager.mediaPlayer.isPlaying) {
                SoundManager.mediaPlayer.stop()
                SoundManager.isBackgroundMusicStarted = false
            }
        } catch (e: Exception) {
        }
    }
}
