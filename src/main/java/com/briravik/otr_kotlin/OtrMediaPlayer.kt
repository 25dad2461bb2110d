package com.briravik.otr_kotlin

import android.content.Context
import android.media.AudioManager
import android.media.AudioTrack
import android.media.MediaCodec
import android.media.MediaExtractor
import android.media.MediaFormat

import androidx.media.AudioAttributesCompat
import androidx.media.AudioFocusRequestCompat
import androidx.media.AudioManagerCompat

/**
 * Decodes an audio file with MediaExtractor and MediaCodec and writes the PCM to an AudioTrack on
 * a background thread. It is also its own audio focus listener, so focus changes can start or stop
 * that loop.
 */
class OtrMediaPlayer(val context: Context, var listener: OtrMediaPlayerListener?) : AudioManager.OnAudioFocusChangeListener {

    enum class OtrPlayerState {
        IDLE, PLAYING, PAUSED, ERROR
    }

    lateinit var audioManager: AudioManager
    lateinit var focusRequest : AudioFocusRequestCompat
    var mediaExtractor: MediaExtractor? = null
    var mediaCodec: MediaCodec? = null
    var audioTrack: AudioTrack? = null
    var currentPosition: Long = 0
    var playerState : OtrPlayerState = OtrPlayerState.IDLE
    var duration: Long = -1
    /**
     * Starts true so that pause() is harmless before any loop has run. play() clears it before it
     * starts the loop, so a pause() right after play() still ends that loop.
     */
    @Volatile var exitPlaybackLoop = true
    /** The thread of the last loop started, which reset() waits for before it releases. */
    var playbackThread: Thread? = null
    /** Set while a focus loss has paused playback: the loop keeps its focus request for the gain. */
    @Volatile var pausedForFocusLoss = false

    init {
        initializeAudioFocus(context)
    }

    interface OtrMediaPlayerListener {
        fun onPlayerStateChanged(newState: OtrPlayerState)
        fun onPlaybackCompleted()
        fun onError()
    }

    // seek to the requested position
    // we need to ensure the media can play at the seek point
    // so for now leave it and hope for the best
    // TODO - fix this at some point
    fun seekTo(usec: Long) {
        mediaExtractor?.seekTo(usec, MediaExtractor.SEEK_TO_CLOSEST_SYNC)
        mediaExtractor?.advance()
        log("in OtrMediaPlayer.seekTo " + usec)
    }

    fun updatePlayerState(newState : OtrPlayerState) {
        playerState = newState

        listener?.onPlayerStateChanged(newState)
    }

    fun play() {
        // Resumes only from PAUSED with all three resources still set, so it does nothing when
        // IDLE or PLAYING. Each accepted call starts a new thread, and the state is PLAYING at
        // once, so a second call does not start another.
        if (playerState == OtrPlayerState.PAUSED && audioTrack != null && mediaExtractor != null && mediaCodec != null) {
            playerState = OtrPlayerState.PLAYING
            pausedForFocusLoss = false
            exitPlaybackLoop = false // This flag will be set again by pause
            // restart playback loop in a new thread
            playbackThread = Thread {
                this.playbackLoop()
            }.also { it.start() }
        }
    }

    /**
     * Only sets a flag. The loop sees it at the top of its next pass, which can take up to about 2
     * s because of the two 1 s dequeue timeouts. The loop thread reports PAUSED.
     */
    fun pause() {
        // cause the playback loop to exit
        exitPlaybackLoop = true
    }

    fun reset() {
        // Nulling the references below makes play() refuse to resume until start() builds new
        // ones. The loop is waited for first, as it uses them until it ends.
        pause()
        playbackThread?.join()
        mediaCodec?.flush()
        mediaCodec?.stop()
        mediaCodec?.release()
        mediaCodec = null
        mediaExtractor?.release()
        mediaExtractor = null
        audioTrack?.flush()
        audioTrack?.stop()
        audioTrack?.release()
        audioTrack = null
        updatePlayerState(OtrPlayerState.IDLE)
    }

    fun start(mp3Filepath: String): Boolean {

        // While playing, start() toggles to pause and returns false. Otherwise it returns true,
        // even when the decoder setup ends in ERROR.
        if (playerState == OtrPlayerState.PLAYING) {
            pause()
            return false
        } else {
            // not already playing
            // set up MediaExtractor to process metadata
            reset()
            mediaExtractor = MediaExtractor()
            mediaExtractor?.setDataSource(mp3Filepath)
            // Track 0 is assumed to be the audio track.
            val format = mediaExtractor!!.getTrackFormat(0)
            val mime = format.getString(MediaFormat.KEY_MIME)
            log("mime type is $mime")
            mediaCodec = MediaCodec.createDecoderByType(mime!!)
            // Create and configure the codec
            if (mediaCodec != null) {
                mediaCodec?.configure(format, null, null, 0)
                mediaCodec?.start()
                // Select the audio track - assume it's the first one
                mediaExtractor?.selectTrack(0)
                val format = mediaExtractor!!.getTrackFormat(0)
                val sampleRate = format.getInteger(MediaFormat.KEY_SAMPLE_RATE)
                val channelCount = format.getInteger(MediaFormat.KEY_CHANNEL_COUNT)
                currentPosition = 0
                // In microseconds, the same unit as sampleTime, currentPosition and seekTo.
                duration = format.getLong("durationUs")
                // Any count other than 1 is played as stereo.
                var channelConfig = if (channelCount == 1) android.media.AudioFormat.CHANNEL_OUT_MONO else android.media.AudioFormat.CHANNEL_OUT_STEREO
                log("sampleRate: $sampleRate" + " channelCount=" + channelCount + " duration: " + duration.toInt() )

                // Set up AudioTrack
                audioTrack = AudioTrack(
                    AudioManager.STREAM_MUSIC,
                    sampleRate,
                    channelConfig,
                    android.media.AudioFormat.ENCODING_PCM_16BIT,
                    AudioTrack.getMinBufferSize(
                        sampleRate,
                        channelConfig,
                        android.media.AudioFormat.ENCODING_PCM_16BIT
                    ),
                    AudioTrack.MODE_STREAM
                )
                // Set directly, without notifying, so that the guard in play() passes. Listeners
                // hear PLAYING from the loop thread instead.
                playerState = OtrPlayerState.PAUSED
                this.play()         // start playback
            } else {
                // error creating media decoder
                updatePlayerState(OtrPlayerState.ERROR)
            }
        }
        return true
    }

    fun playbackLoop() {

        requestAudioFocus()

        audioTrack!!.play()
        updatePlayerState(OtrPlayerState.PLAYING)

        // Decode loop
        log("entering playback loop")
        while (! exitPlaybackLoop) {
            // Timeout is 1,000,000 µs, so 1 s.
            val inputBufIndex = mediaCodec!!.dequeueInputBuffer(1000000)
            // no input buffer available yet: an output buffer is still drained below, then the
            // loop tries again
            if (inputBufIndex >= 0) {
                val inputBuffer = mediaCodec!!.getInputBuffer(inputBufIndex)!!
                val sampleSize = mediaExtractor!!.readSampleData(inputBuffer, 0)
                // A negative size means the extractor has no samples left, which is the end of the
                // file.
                if (sampleSize < 0) {
                    abandonAudioFocus()
                    listener?.onPlaybackCompleted()
                    updatePlayerState(OtrPlayerState.IDLE)
                    return
                }
                currentPosition = mediaExtractor!!.sampleTime
                mediaCodec!!.queueInputBuffer(inputBufIndex, 0, sampleSize, currentPosition, 0)
                mediaExtractor!!.advance()
            }

            val bufferInfo = MediaCodec.BufferInfo()

            // At most one output buffer is drained per input. Negative INFO_ results, such as a
            // format change, are skipped.
            val outputBufIndex = mediaCodec!!.dequeueOutputBuffer(bufferInfo, 1000000)
            if (outputBufIndex >= 0) {
                val outputBuffer = mediaCodec!!.getOutputBuffer(outputBufIndex)!!
                val chunk = ByteArray(bufferInfo.size)
                // Copies bufferInfo.size bytes from the buffer's current position.
                outputBuffer.get(chunk) // Read the buffer all at once
                outputBuffer.clear() // clear the buffer before it is handed back to the codec
                if (chunk.isNotEmpty()) {
                    // In MODE_STREAM this blocks until the track has room, which paces the loop to
                    // the playback rate.
                    audioTrack!!.write(chunk, 0, chunk.size)
                }
                mediaCodec!!.releaseOutputBuffer(outputBufIndex, false)
            }
        }
        audioTrack!!.pause()
        // After a focus loss the request stays, so that the gain resumes playback. Otherwise it
        // goes before PAUSED is reported, so it cannot undo the request of a loop resumed then.
        if (!pausedForFocusLoss)
            abandonAudioFocus()
        // Pause if we have not received an error in the meantime
        if (playerState == OtrPlayerState.PLAYING) {
            updatePlayerState(OtrPlayerState.PAUSED)
        }
        log("exiting playback loop")
    }

    fun initializeAudioFocus(context: Context) {
        audioManager = context.getSystemService(Context.AUDIO_SERVICE) as AudioManager

        val playbackAttributes = AudioAttributesCompat.Builder()
            .setUsage(AudioAttributesCompat.USAGE_MEDIA)
            .setContentType(AudioAttributesCompat.CONTENT_TYPE_SPEECH)
            .build()

        focusRequest = AudioFocusRequestCompat
            .Builder(AudioManagerCompat.AUDIOFOCUS_GAIN)
            .setAudioAttributes(playbackAttributes)
            .setWillPauseWhenDucked(false)
            .setOnAudioFocusChangeListener(this)
            .build()
    }

    fun requestAudioFocus() {
        AudioManagerCompat.requestAudioFocus(audioManager, focusRequest)
        // TODO - check result
    }

    fun abandonAudioFocus() {
        AudioManagerCompat.abandonAudioFocusRequest(audioManager, focusRequest)
        // TODO - check result
    }

     /**
      * A gain only resumes playback if the state is PAUSED, because play() checks for that.
      * GAIN_TRANSIENT_MAY_DUCK is handled like a loss.
      */
     override fun onAudioFocusChange(focusChange: Int) {
        log("TODO - in onAudioFocusChange: focusChange=" + focusChange)
        // TODO check and see if we really want to do this
        when (focusChange) {
            AudioManager.AUDIOFOCUS_GAIN,
            AudioManager.AUDIOFOCUS_GAIN_TRANSIENT,
            AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_EXCLUSIVE -> {
                log("calling play from onAudioFocusChange")
                play()
            }
            AudioManager.AUDIOFOCUS_LOSS,
            AudioManager.AUDIOFOCUS_LOSS_TRANSIENT,
            AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK,
            AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK -> {
                log("calling pause from onAudioFocusChange")
                pausedForFocusLoss = true
                pause()
            }
            AudioManager.AUDIOFOCUS_NONE -> {
                log("ignoring focusChange " + focusChange)
            }
        }
    }

}
