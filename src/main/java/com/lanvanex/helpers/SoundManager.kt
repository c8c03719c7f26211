/*
 * Plays short sound effects through a SoundPool and background music through a MediaPlayer, all
 * held in one shared singleton. For effects, initSoundPool builds the pool and empties the
 * registry, loadSounds fills the registry on a background coroutine, and the play, stop, pause and
 * resume calls all pass through one dispatcher keyed by an action code. Each Sound in listOfSounds
 * records the stream ids of its plays, so later calls can reach every instance. Music calls,
 * including the activity pause and resume hooks, are launched as jobs on the same IO scope and
 * return at once. onDestroyActivity releases the player and the pool and empties the registry.
 */
package com.lanvanex.helpers

import android.content.Context
import android.media.AudioAttributes
import android.media.AudioManager
import android.media.MediaPlayer
import android.media.SoundPool
import android.os.Build
import android.util.Log
import java.io.FileDescriptor
import kotlin.math.ln
import kotlin.math.roundToInt
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

object SoundManager {

    private const val TAG = "SoundManager"
    private const val MAX_VOLUME = 100
    lateinit var audioManager: AudioManager
    lateinit var soundPool: SoundPool
    lateinit var soundPoolGamePlay: SoundPool
    lateinit var mediaPlayer: MediaPlayer
    /**
     * Reading a lateinit property before it is assigned throws, so callers can use this check
     * before touching mediaPlayer.
     */
    internal val isMediaPlayerInitialized get() = ::mediaPlayer.isInitialized

    private var curVolume = 0f
    private var maxVolume = 0f
    /**
     * Used by every play call and stays 0 until initSoundPool runs; after that it is 1 on Lollipop
     * and newer, otherwise the music stream ratio.
     */
    private var leftVolume = 0f
    private var rightVolume = 0f

    // Resource id for player file
    internal var backgroundMelodyResourceID = 0

    //Is game resumed after background operation
    internal var isResumedCalled = false
    /**
     * Every launched job is a child of this Job and runs on Dispatchers.IO, a thread pool, so two
     * calls made one after another are not guaranteed to finish in that order.
     */
    private val soundManagerJob = Job()
    private val soundManagerScope = CoroutineScope(Dispatchers.IO + soundManagerJob)

    internal var backgroundMusicVolume = -1f
    internal var isBackgroundMusicStarted = false
    internal var isBackgroundMusicLoaded = false
    private var isSoundOn = true
    internal var isBackgroundMusicOn = true

    /**
     * True only once at least one Sound is registered, so a built pool with nothing loaded still
     * reports false.
     */
    fun isInitialized(): Boolean = listOfSounds.isNotEmpty()

    /**
     * Prepare background music file to play
     *
     * @param resID                     resource id
     * @param startImmediatelyAfterLoad if true - start playing right after loading
     * @param musicVolume               volume from 0 to 1
     */
    fun loadBackgroundMusic(context: Context, resID: Int, startImmediatelyAfterLoad: Boolean, musicVolume: Float, fileDescriptor: FileDescriptor? = null) {
        // Returns at once and the load runs later on the IO scope.
        soundManagerScope.launch(
            block = SoundManagerLoadBackgroundMusicClosure(resID, musicVolume, fileDescriptor, context, startImmediatelyAfterLoad)
        )
    }

    /**
     * Returns resource id which was loaded or 0, if nothing is loaded
     */
    val backgroundMusicResourceId: Int
        get() = backgroundMelodyResourceID

    fun setBackgroundMusicState(isMusicOn: Boolean) {
        soundManagerScope.launch(block = SoundManagerSetBackgroundMusicStateClosure(isMusicOn))
    }

    /**
     * Set volume from 0.0 to 1.0
     */
    internal fun setBackgroundMusicVolume(mediaPlayer: MediaPlayer?, musicVolume: Float) {
        if (mediaPlayer != null) {
            // Maps the linear 0..1 input onto a log curve. At 0.5, value is 50 and volume = 1 - ln
            // 50 / ln 100 ≈ 0.15. At 1.0, 100 - 100 = 0 is raised to 1, ln 1 = 0, and volume is 1.
            // At 0 the result is 0.
            val value = (MAX_VOLUME * musicVolume).roundToInt()
            val volume = (1 - ln((MAX_VOLUME - value).coerceAtLeast(1).toDouble()) / ln(MAX_VOLUME.toDouble())).toFloat()
            mediaPlayer.setVolume(volume, volume)
        }
    }

    fun playBackgroundMusic() {
        soundManagerScope.launch(block = SoundManagerPlayBackgroundMusicClosure())
    }

    fun stopBackgroundMusic() {
        soundManagerScope.launch(block = SoundManagerStopBackgroundMusicClosure())
    }

    private fun resumeBackgroundMusic() {
        soundManagerScope.launch(block = SoundManagerResumeBackgroundMusicClosure())
    }

    private fun pauseBackgroundMusic() {
        soundManagerScope.launch(block = SoundManagerPauseBackgroundMusicClosure())
    }

    /**
     * MediaPlayer.isPlaying throws IllegalStateException when the player is in a bad state, so
     * such cases report false here.
     */
    fun isMusicPlaying(): Boolean = try {
        ::mediaPlayer.isInitialized && mediaPlayer.isPlaying
    } catch (e: Exception) {
        false
    }

    /**
     * Activity lifecycle calls
     */
    fun onResumeActivity() {
        resumeBackgroundMusic()
    }

    fun onPauseActivity() {
        // Clears the flag before the pause job is launched.
        isResumedCalled = false
        pauseBackgroundMusic()
    }

    /**
     * Creates the sound pool for short low-latency sounds
     */
    fun initSoundPool(context: Context, maxStreams: Int) {
        // Sound ids belong to the pool that loaded them, so old entries are dropped before a new
        // pool replaces soundPool.
        listOfSounds.clear()
        // On Lollipop and newer, the pool is tagged as game sonification and plays at full volume
        // 1f. Older devices use the music stream and scale playback by its current level, e.g. 7
        // of 15 gives 0.467.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            val builder = AudioAttributes.Builder()
            builder.setUsage(AudioAttributes.USAGE_GAME)
            builder.setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
            val audioAttrib = builder.build()
            val builder1 = SoundPool.Builder()
            builder1.setMaxStreams(maxStreams)
            builder1.setAudioAttributes(audioAttrib)
            soundPool = builder1.build()
            leftVolume = 1f
            rightVolume = 1f
        } else {
            audioManager = context.getSystemService(Context.AUDIO_SERVICE) as AudioManager
            curVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC).toFloat()
            maxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC).toFloat()
            leftVolume = curVolume / maxVolume
            rightVolume = leftVolume
            soundPool = SoundPool(maxStreams, AudioManager.STREAM_MUSIC, 0)
        }
    }

    /**
     * Same configuration as initSoundPool, but this pool leaves the registry and the left and
     * right volumes untouched.
     */
    fun initSoundPoolGamePlay(maxStreams: Int) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            val builder = AudioAttributes.Builder()
            builder.setUsage(AudioAttributes.USAGE_GAME)
            builder.setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
            val audioAttrib = builder.build()
            val builder1 = SoundPool.Builder()
            builder1.setMaxStreams(maxStreams)
            builder1.setAudioAttributes(audioAttrib)
            soundPoolGamePlay = builder1.build()
        } else {
            soundPoolGamePlay = SoundPool(maxStreams, AudioManager.STREAM_MUSIC, 0)
        }
    }

    /**
     * Loads the given raw resources into the sound pool
     */
    fun loadSounds(context: Context, vararg resIDs: Int) {
        // Does nothing if initSoundPool has not run. Loading is asynchronous, so isSoundLoaded can
        // still be false right after this returns.
        if (::soundPool.isInitialized) {
            soundManagerScope.launch(block = SoundManagerLoadSoundsClosure(resIDs, context))
        }
    }

    // Action: 1 - play once, 2 - play with loop, 3 - stop, 4 - pause, 5 - resume
    private fun playOrStopOrPauseOrResumeSound(ids: IntArray, soundAction: Int): Boolean {
        // The result is true if at least one id was acted on. Unknown or unloaded ids are skipped,
        // and codes outside 1..5 do nothing.
        var reallyDoSomething = false
        for (resID in ids) {
            if (isSoundLoaded(resID)) {
                val sound = getSoundByResID(resID)
                if (1 <= soundAction && 2 >= soundAction) {
                    if (isSoundOn && sound != null) {
                        // Loop -1 repeats without end and 0 plays once. Each new stream id is
                        // appended, so a sound played twice has two streams for stop, pause and
                        // resume to reach.
                        sound.streamID.add(soundPool.play(sound.soundID, leftVolume, rightVolume, 1, if (soundAction == 1) 0 else -1, 1f))
                        reallyDoSomething = true
                    }
                } else if (3 <= soundAction && 5 >= soundAction) {
                    if (sound != null) {
                        for (sid in sound.streamID) {
                            when (soundAction) {
                                3 -> soundPool.stop(sid)
                                4 -> soundPool.pause(sid)
                                5 -> soundPool.resume(sid)
                            }
                        }
                        // Only stop forgets the streams. Pause keeps them so that resume can find
                        // them again.
                        if (soundAction == 3) {
                            sound.streamID.clear()
                        }
                        reallyDoSomething = true
                    }
                }
            }
        }
        return reallyDoSomething
    }

    fun playSounds(resIDs: IntArray, withLoop: Boolean = false): Boolean =
        playOrStopOrPauseOrResumeSound(resIDs.copyOf(), if (withLoop) 2 else 1)

    fun stopSounds(vararg resIDs: Int): Boolean =
        playOrStopOrPauseOrResumeSound(resIDs.copyOf(), 3)

    fun pauseSounds(vararg resIDs: Int): Boolean =
        playOrStopOrPauseOrResumeSound(resIDs.copyOf(), 4)

    fun resumeSounds(vararg resIDs: Int): Boolean =
        playOrStopOrPauseOrResumeSound(resIDs.copyOf(), 5)

    /**
     * Checks if the sound is loaded into the pool
     */
    fun isSoundLoaded(resID: Int): Boolean {
        val sound = getSoundByResID(resID)
        // soundID defaults to -1, so an entry registered before its pool load finishes counts as
        // not loaded.
        return sound != null && sound.soundID > -1
    }

    // Finds the sound by its resource id
    fun getSoundByResID(resID: Int): Sound? = listOfSounds.find { it.resID == resID }

    /**
     * Set sound on-off - basically for preferences
     */
    fun setSoundState(isSoundOn: Boolean) {
        // Affects only later play calls. Streams already playing continue, and stop, pause and
        // resume still work while sound is off.
        this.isSoundOn = isSoundOn
    }

    /**
     * To call in Activity onDestroy()
     */
    fun onDestroyActivity(context: Context?) {
        if (isBackgroundMusicLoaded && ::mediaPlayer.isInitialized) {
            try {
                // A failing stop is logged, and release below still runs.
                if (mediaPlayer.isPlaying) mediaPlayer.stop()
            } catch (e: Exception) {
                Log.e(TAG, e.message, e)
            }
            mediaPlayer.release()
            isBackgroundMusicStarted = false
        }
        if (::soundPool.isInitialized) {
            // Each sound is unloaded before the pool is released. Because the pool is released, a
            // new initSoundPool is needed before sounds can be loaded and played again.
            for (s in listOfSounds) {
                soundPool.unload(s.soundID)
            }
            soundPool.release()
        }
        listOfSounds.clear()
        isBackgroundMusicLoaded = false
    }

    /**
     * resID is the lookup key, soundID is the pool's id (-1 until loaded), and streamID lists the
     * streams started by play.
     */
    data class Sound(
        var resID: Int = -1,
        var soundID: Int = -1,
        val streamID: MutableList<Int> = mutableListOf(),
        var soundName: String = ""
    )

    /**
     * Shared registry: the load job adds entries, and lookup, play and destroy read it.
     */
    internal val listOfSounds = mutableListOf<Sound>()
}
