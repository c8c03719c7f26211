/*
 * Replaces the shared SoundManager background player with a new looping MediaPlayer, fed from a
 * raw resource or from a given file descriptor, and then prepares it synchronously. The requested
 * resource ID and volume are stored on SoundManager first, so they are recorded even if loading
 * fails. The prepared listener marks the music as loaded. It starts playback only when an
 * immediate start was requested and music is switched on.
 */
package com.lanvanex.helpers

import android.content.Context
import android.media.AudioAttributes
import android.media.MediaPlayer
import android.util.Log
import java.io.FileDescriptor
import kotlinx.coroutines.CoroutineScope

internal class SoundManagerLoadBackgroundMusicClosure(
    private val resID: Int, private val musicVolume: Float, private val fileDescriptor: FileDescriptor?,
    private val context: Context, private val startImmediatelyAfterLoad: Boolean
) : suspend (CoroutineScope) -> Unit {

    override suspend fun invoke(scope: CoroutineScope) {
        SoundManager.backgroundMelodyResourceID = resID
        SoundManager.backgroundMusicVolume = musicVolume
        // Any exception during release, data source setup or prepare is logged and not rethrown.
        try {
            // Release the previous player before creating a new one
            if (SoundManager.isMediaPlayerInitialized) {
                if (SoundManager.isBackgroundMusicLoaded && SoundManager.mediaPlayer.isPlaying()) {
                    SoundManager.mediaPlayer.stop()
                }
                // The old player is released whether or not it was playing. The started flag is
                // cleared so the resume closure does not restart the new player before it has
                // actually been started.
                SoundManager.mediaPlayer.release()
                SoundManager.isBackgroundMusicStarted = false
            }

            SoundManager.mediaPlayer = MediaPlayer()
            if (fileDescriptor == null) {
                // With no descriptor given, the raw resource is opened as an asset descriptor. Its
                // offset and length select the resource's bytes within the containing file, and it
                // is closed after setDataSource has taken them.
                val afd = context.getResources().openRawResourceFd(resID)
                SoundManager.mediaPlayer.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(),
                    afd.getLength())
                afd.close()
            }
            else SoundManager.mediaPlayer.setDataSource(fileDescriptor)
            SoundManager.mediaPlayer.setAudioAttributes(
                AudioAttributes.Builder().setContentType(AudioAttributes.CONTENT_TYPE_MUSIC).build())
            SoundManager.mediaPlayer.setLooping(true)
            SoundManager.setBackgroundMusicVolume(SoundManager.mediaPlayer, SoundManager.backgroundMusicVolume)

            // The listener is registered before prepare() so it is in place when preparation
            // completes.
            SoundManager.mediaPlayer.setOnPreparedListener(
                MediaPlayer.OnPreparedListener {
                    SoundManager.isBackgroundMusicLoaded = true
                    if (startImmediatelyAfterLoad && SoundManager.isBackgroundMusicOn) {
                        SoundManager.setBackgroundMusicState(SoundManager.isBackgroundMusicOn)
                        SoundManager.isBackgroundMusicStarted = true
                        SoundManager.mediaPlayer.start()
                    }
                })

            SoundManager.mediaPlayer.prepare()
        }
        catch (e: Exception) {
            Log.e("SoundManager", e.message, e)
        }
    }
}
