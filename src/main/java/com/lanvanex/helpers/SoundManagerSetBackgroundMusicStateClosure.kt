/*
 * Records the requested on/off state and applies it to the player only once music is loaded. On
 * starts an idle player and marks it as started, while off pauses a playing one.
 */
package com.lanvanex.helpers

import kotlinx.coroutines.CoroutineScope

internal class SoundManagerSetBackgroundMusicStateClosure(
    private val isMusicOn: Boolean
) : suspend (CoroutineScope) -> Unit {

    override suspend fun invoke(scope: CoroutineScope) {
        SoundManager.isBackgroundMusicOn = isMusicOn
        // Before loading, only the flag changes. The load closure's prepared listener reads this
        // flag to decide whether to start playback.
        if (!SoundManager.isBackgroundMusicLoaded)
            return
        if (SoundManager.isBackgroundMusicOn) {
            if (SoundManager.isMediaPlayerInitialized && !SoundManager.mediaPlayer.isPlaying()) {
                SoundManager.mediaPlayer.start()
                SoundManager.isBackgroundMusicStarted = true
            }
        }
        else if (SoundManager.isMediaPlayerInitialized && SoundManager.mediaPlayer.isPlaying)
            SoundManager.mediaPlayer.pause()
    }
}
