/*
 * Runs the app's background audio service: it loads the catalog, serves it as a browsable media
 * tree, and plays episodes through OtrMediaPlayer while a MediaSession and a foreground
 * notification reflect playback. Session commands, media buttons and notification actions all land
 * in mediaSessionCallback, which calls the playback methods. The service registers as
 * otrObservableData's listener, and its onEpisodeChanged calls tryToPlay. tryToPlay plays a local
 * file or downloads it on an IO coroutine; isDownloading and killDownload keep one download
 * running and stop stale ones. A one-second tick loop copies position and duration into
 * otrObservableData and counts down the sleep timer while the session is active.
 */
package com.briravik.otr_kotlin

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.media.AudioManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.ResultReceiver
import android.os.SystemClock
import android.support.v4.media.MediaBrowserCompat.MediaItem
import android.support.v4.media.MediaDescriptionCompat
import android.support.v4.media.MediaMetadataCompat
import android.support.v4.media.session.MediaSessionCompat
import android.support.v4.media.session.PlaybackStateCompat
import android.view.KeyEvent

import androidx.core.app.NotificationCompat
import androidx.media.MediaBrowserServiceCompat
import androidx.media.session.MediaButtonReceiver

import java.io.BufferedInputStream
import java.io.InputStream
import java.io.RandomAccessFile
import java.net.URL
import java.net.URLConnection
import java.util.concurrent.atomic.AtomicBoolean

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * The shared data object and the player both call back into this class. The lateinit fields below
 * are assigned in onCreate, so any method that uses them before onCreate would throw
 * UninitializedPropertyAccessException.
 */
class OtrService : MediaBrowserServiceCompat(), OtrDataListener, OtrMediaPlayer.OtrMediaPlayerListener {
    @Volatile var killDownload: Boolean = false
    /**
     * True while a download coroutine owns the network loop. tryToPlay takes it with
     * compareAndSet, and it is cleared at the end of that coroutine after either success or a
     * caught failure.
     */
    val isDownloading = AtomicBoolean(false)
    lateinit var mediaSession: MediaSessionCompat
    lateinit var otrMediaPlayer: OtrMediaPlayer
    /**
     * Created on the thread that constructs the service, so the tick loop, playback retries and
     * the sleep-timer message all run on that thread's looper.
     */
    val handler = Handler()

    ///////////// LIFE CYCLE //////////////////////////////////////////////////////////////
    override fun onCreate() {
        super.onCreate()
        log("in OtrService onCreate")
        // initialize the singleton instances for the catalog and the otrObservableData
        otrObservableData.reset()
        otrObservableData.otrServiceListener = this // register otrDataListener
        genres.clear()
        loadCatalog(baseContext) // load the OTR catalog
        // setup the MediaSession
        otrMediaPlayer = OtrMediaPlayer(this, this)
        val mediaButtonReceiver = ComponentName(applicationContext, MediaButtonReceiver::class.java)
        mediaSession = MediaSessionCompat(this, "OtrService", mediaButtonReceiver, null)
        mediaSession.setMediaButtonReceiver(null)
        mediaSession.setCallback(mediaSessionCallback)
        mediaSession.setFlags(MediaSessionCompat.FLAG_HANDLES_QUEUE_COMMANDS)
        // Giving the browser service the session token lets clients that connect through onGetRoot
        // control this session.
        sessionToken = mediaSession.sessionToken
        mediaSession.isActive = true
        // tick reschedules itself only while mediaSession.isActive, so it starts after the session
        // is made active; onDestroy ends the loop by making the session inactive.
        tick()
        // register broadcast receiver to handle intent.ACTION_AUDIO_BECOMING_NOISY
        registerReceiver(noisyAudioStreamReceiver, noisyIntentFilter)
    }
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // Media button intents arrive here, including those built for the notification actions.
        // handleIntent passes their key event to the session, which ends in
        // mediaSessionCallback.onMediaButtonEvent.
        MediaButtonReceiver.handleIntent(mediaSession, intent);
        return super.onStartCommand(intent, flags, startId)
    }
    override fun onDestroy() {
        super.onDestroy()
        log("in OtrService: onDestroy")
        // Makes a running download throw on its next chunk; its catch sees the flag set and skips
        // the failure message.
        killDownload = true
        mediaSession.isActive = false
        mediaSession.release()
        otrMediaPlayer.pause()
        otrMediaPlayer.abandonAudioFocus() // kept while a focus loss has paused playback
        otrObservableData.otrServiceListener = null // unregister otrDataListener
        // Pairs with registerReceiver in onCreate. Unregistering a receiver that was never
        // registered throws, so the two calls must stay together.
        unregisterReceiver(noisyAudioStreamReceiver)
    }

    ///////////// MEDIA SESSION ///////////////////////////////////////////////////////////
    private val noisyAudioStreamReceiver = BecomingNoisyReceiver() // to handle intent.ACTION_AUDIO_BECOMING_NOISY
    private class BecomingNoisyReceiver : BroadcastReceiver() {
        // called when the audio output suddenly becomes unavailable (e.g. a headset is
        // disconnected); currently it only logs the event
        override fun onReceive(context: Context, intent: Intent) {
            if (intent.action == AudioManager.ACTION_AUDIO_BECOMING_NOISY)
                log("BecomingNoisyReceiver received an intent")
        }
    }
    private val noisyIntentFilter = IntentFilter(AudioManager.ACTION_AUDIO_BECOMING_NOISY)
    /**
     * The offered actions depend on the state: playing offers ACTION_PAUSE, and any other state
     * offers ACTION_PLAY. Both offer play/pause, skip, and play from media id or search.
     */
    fun updateMediaSessionState(state: Int) {
        val actions = if(state == PlaybackStateCompat.STATE_PLAYING)
            PlaybackStateCompat.ACTION_PLAY_PAUSE or PlaybackStateCompat.ACTION_PAUSE or  PlaybackStateCompat.ACTION_SKIP_TO_PREVIOUS or  PlaybackStateCompat.ACTION_SKIP_TO_NEXT or  PlaybackStateCompat.ACTION_PLAY_FROM_MEDIA_ID or  PlaybackStateCompat.ACTION_PLAY_FROM_SEARCH
        else
            PlaybackStateCompat.ACTION_PLAY_PAUSE or PlaybackStateCompat.ACTION_PLAY or  PlaybackStateCompat.ACTION_SKIP_TO_PREVIOUS or  PlaybackStateCompat.ACTION_SKIP_TO_NEXT or  PlaybackStateCompat.ACTION_PLAY_FROM_MEDIA_ID or  PlaybackStateCompat.ACTION_PLAY_FROM_SEARCH
        // Each custom action uses the same string as its action id and its name. onCustomAction
        // matches on that string, so the two must stay equal.
        val builder = PlaybackStateCompat.Builder().setActions(actions)
            .addCustomAction(getString(R.string.seek_back_15), getString(R.string.seek_back_15), R.drawable.ic_replay_30_white_24dp)
            .addCustomAction(getString(R.string.seek_forward_15), getString(R.string.seek_forward_15), R.drawable.ic_forward_30_white_24dp)
        // The session expects milliseconds, while the player counts SEEK_MULTIPLIER units per
        // second, so the position is divided by 1000: 45,000,000 becomes 45,000. The update time
        // lets controllers extrapolate the position at speed 1.0.
        builder.setState(state, otrMediaPlayer.currentPosition / 1000, 1.0F, SystemClock.elapsedRealtime())
        mediaSession.setPlaybackState(builder.build())
    }
    /**
     * Does nothing when there is no current episode. The show title fills both the artist and the
     * album fields.
     */
    fun updateMediaSessionMetaData() {
        val episode = getCurrentEpisode(baseContext)
        if(episode != null) {
            val builder = MediaMetadataCompat.Builder()
                .putString(MediaMetadataCompat.METADATA_KEY_MEDIA_ID, episode.mediaId)
                .putString(MediaMetadataCompat.METADATA_KEY_TITLE, episode.title)
                .putString(MediaMetadataCompat.METADATA_KEY_ARTIST, episode.show.title)
                .putString(MediaMetadataCompat.METADATA_KEY_ALBUM, episode.show.title)
            // Duration is added only once otrObservableData.duration is positive, and tryToPlay
            // resets it to 0. onDurationChanged calls this method again so the duration appears
            // once it is known.
            if (otrObservableData.duration > 0)
                builder.putLong(MediaMetadataCompat.METADATA_KEY_DURATION, otrMediaPlayer.duration / 1000)
            mediaSession.setMetadata(builder.build())
        }
    }
    val mediaSessionCallback: MediaSessionCompat.Callback = object : MediaSessionCompat.Callback() {
        // The query is not used; a search just resumes or restarts the current episode, as onPlay
        // does.
        override fun onPlayFromSearch(query: String?, extras: Bundle?) {
            super.onPlayFromSearch(query, extras)
            onPlay()
        }
        // Only assigns the episode; a null or unknown id is ignored.
        override fun onPlayFromMediaId(mediaId: String?, extras: Bundle?) {
            super.onPlayFromMediaId(mediaId, extras)
            log("TODO - onPlayFromMediaId")
            if (mediaId != null) {
                val episode = getEpisodeFromMediaId(mediaId)
                if (episode != null) {
                    log("onPlayFromMediaId: trying to play ${episode.title}")
                    otrObservableData.episode = episode // onEpisodeChanged plays it
                }
            }
        }
        // Both actions move by 30 * SEEK_MULTIPLIER. For example, 45,000,000 goes back to
        // 15,000,000, while 10,000,000 goes to a negative value that seek clamps to 0.
        override fun onCustomAction(action: String?, extras: Bundle?) {
            super.onCustomAction(action, extras)
            if(action == getString(R.string.seek_back_15))
                seek(otrMediaPlayer.currentPosition - (30*SEEK_MULTIPLIER)) // seek back 30 seconds
            if(action == getString(R.string.seek_forward_15))
                seek(otrMediaPlayer.currentPosition + (30*SEEK_MULTIPLIER)) // seek ahead 30 seconds
        }
        override fun onCommand(command: String?, extras: Bundle?, cb: ResultReceiver?) {
            super.onCommand(command, extras, cb)
            log("TODO - onCommand")
        }
        // Only ACTION_DOWN is acted on, so a press with its matching up event triggers once.
        // Returning true for every event, handled or not, keeps the default Callback handling from
        // also running. Stop keys, which the notification's cancel and delete intents produce,
        // toggle play and pause here.
        override fun onMediaButtonEvent(mediaButtonEvent: Intent?): Boolean {
            log("in onMediaButtonEvent ${mediaButtonEvent}")
            val action = mediaButtonEvent?.getParcelableExtra<KeyEvent>(Intent.EXTRA_KEY_EVENT)
            if(action?.action == KeyEvent.ACTION_DOWN) {
                when (action.keyCode) {
                    KeyEvent.KEYCODE_MEDIA_FAST_FORWARD -> onFastForward()
                    KeyEvent.KEYCODE_MEDIA_NEXT -> onSkipToNext()
                    KeyEvent.KEYCODE_MEDIA_PREVIOUS -> onSkipToPrevious()
                    KeyEvent.KEYCODE_MEDIA_PLAY -> onPlayPause()
                    KeyEvent.KEYCODE_MEDIA_PAUSE -> onPlayPause()
                    KeyEvent.KEYCODE_MEDIA_REWIND -> onRewind()
                    KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE -> onPlayPause()
                    KeyEvent.KEYCODE_MEDIA_STOP -> onPlayPause()
                    else -> log("in onMediaButtonEvent keyCode ${action.keyCode} not handled")
                }
            }
            return true
        }
        // Idle and error states are left alone; onPlay is the path that restarts from those
        // states.
        fun onPlayPause() {
            when(otrMediaPlayer.playerState) {
                OtrMediaPlayer.OtrPlayerState.PLAYING -> onPause()
                OtrMediaPlayer.OtrPlayerState.PAUSED -> onPlay()
                OtrMediaPlayer.OtrPlayerState.IDLE -> log("")
                OtrMediaPlayer.OtrPlayerState.ERROR -> log("")
            }
        }
        override fun onPrepareFromMediaId(mediaId: String?, extras: Bundle?) {
            super.onPrepareFromMediaId(mediaId, extras)
            log("TODO - onPrepareFromMediaId")
        }
        override fun onSkipToPrevious() {
            super.onSkipToPrevious()
            playPreviousEpisode()
        }
        override fun onRewind() {
            super.onRewind()
            seek(otrMediaPlayer.currentPosition - (30*SEEK_MULTIPLIER)) // seek back 30 seconds
        }
        // A paused player resumes the loaded file. Idle or error starts the current episode over
        // through tryToPlay, which replays a downloaded file or downloads it again.
        override fun onPlay() {
            super.onPlay()
            when(otrMediaPlayer.playerState) {
                OtrMediaPlayer.OtrPlayerState.PLAYING -> log("already playing")
                OtrMediaPlayer.OtrPlayerState.PAUSED -> {
                    otrMediaPlayer.play()
                    mediaSession.isActive = true
                    updateMediaSessionState(PlaybackStateCompat.STATE_PLAYING)
                    updateNotification()
                }
                else -> {
                    if (otrObservableData.episode != null)
                        tryToPlay(otrObservableData.episode!!)
                }
            }
        }
        // Only the session state is updated here; this method does not refresh the notification.
        override fun onPause() {
            super.onPause()
            otrMediaPlayer.pause()
            updateMediaSessionState(PlaybackStateCompat.STATE_PAUSED)
            log("onPause")
        }
        override fun onSeekTo(newPosition: Long) {
            super.onSeekTo(newPosition)
            seek(newPosition)
        }
        override fun onFastForward() {
            super.onFastForward()
            seek(otrMediaPlayer.currentPosition + (30*SEEK_MULTIPLIER)) // seek ahead 30 seconds
        }
        override fun onSkipToNext() {
            super.onSkipToNext()
            playNextEpisode()
        }
        override fun onPrepareFromSearch(query: String?, extras: Bundle?) {
            super.onPrepareFromSearch(query, extras)
            log("TODO - onPrepareFromSearch")
        }
        // Stop does nothing beyond logging; stop key presses take the onMediaButtonEvent path
        // instead.
        override fun onStop() {
            super.onStop()
            log("onStop")
        }
    }

    ///////////// PLAYBACK ////////////////////////////////////////////////////////////////
    fun playPreviousEpisode() {
        if (otrObservableData.episode != null) {
            val episode = otrObservableData.episode!!
            log("otrMediaPlayer.currentPosition=${otrMediaPlayer.currentPosition}")
            // Example: at position 1,500,000 with index 3, the show's episode 2 becomes current;
            // at index 0 nothing happens; at 5,000,000 the same episode restarts. Only the episode
            // is assigned here, and onEpisodeChanged is what calls tryToPlay.
            if(otrMediaPlayer.currentPosition < 2 * SEEK_MULTIPLIER) { // within the first 2 seconds go to the previous episode
                if(episode.index > 0)
                    otrObservableData.episode = episode.show.episodes[episode.index-1]
            }
            else
                seek(0)
        }
    }
    fun playNextEpisode() {
        if (otrObservableData.episode != null) {
            val episode = otrObservableData.episode!!
            // At the show's last episode nothing changes, so continuous play stops there.
            if (episode.index + 1 < episode.show.episodes.size)
                otrObservableData.episode = episode.show.episodes[episode.index + 1]
        }
    }
    /**
     * First pauses the player, records the episode as current, and resets position and duration.
     * Only then does it choose between a local file and a download, so the old episode's numbers
     * are cleared before new ones arrive.
     */
    fun tryToPlay(episode: Episode) {
        deleteOldMp3s(baseContext) // remove old downloaded episodes
        otrMediaPlayer.pause()
        updateCurrentEpisodes(baseContext, episode) // record as the current episode
        val localFilename = getEpisodeLocalFilename(episode)
        otrObservableData.position = 0 // new episode will begin at beginning
        otrObservableData.duration = 0
        // if the episode was already downloaded, just play it
        if(isValidMp3(baseContext, localFilename)) { // play immediately
            log("$localFilename is a valid MP3")
            beginPlayingEpisode(localFilename)
            otrObservableData.downloadPercentage = 100
        } else { // streaming, buffering or downloading
            // download on the IO dispatcher
            GlobalScope.launch(Dispatchers.IO) { // thread network I/O
                var buffer: RandomAccessFile? = null
                var inputBuffer: BufferedInputStream? = null
                try {
                    // if there is already a download in progress then we need to kill it
                    // and wait for it to terminate; the flag is taken in the same step, so only
                    // one download runs, and one for an episode no longer picked kills none
                    while (!isDownloading.compareAndSet(false, true)) {
                        if (episode == otrObservableData.episode)
                            killDownload = true
                        log("killed download, waiting for it to terminate")
                        // Polls every 500 ms until the running download releases the flag at the
                        // end of its coroutine.
                        delay(500)
                    }
                    // The flag is cleared only after isDownloading is taken. Otherwise the kill
                    // aimed at the previous download would stop this one on its first chunk.
                    killDownload = false // true kills an "in progress" download
                    val podcastUrl = "${episode.show.folder}${episode.filename}"
                    val url = URL(podcastUrl) // open connection to url
                    val connection: URLConnection = url.openConnection()
                    connection.connect() // get the episode length
                    val contentLength: Int = connection.contentLength
                    log("content length: $contentLength")
                    // create a file the episode can be downloaded into
                    buffer = RandomAccessFile(getFile(baseContext, localFilename), "rws")
                    buffer.setLength(contentLength.toLong())
                    log("random acess file $localFilename length is ${buffer.length()}")
                    // download with buffered input stream
                    val input: InputStream = connection.getInputStream()
                    inputBuffer = BufferedInputStream(input)
                    // Each read returns up to 32000 bytes, or fewer when the stream has less
                    // ready.
                    val data = ByteArray(32000)
                    var seekedToBufferPos = false
                    var totalBytesRead = 0
                    // Streaming playback starts once the percentage exceeds this value, that is,
                    // at 6% or more.
                    val bufferSizePercentage = 5L
                    val downloadThenPlay = getDownloadThenPlay(baseContext)
                    while (totalBytesRead < contentLength) {
                        // Checked before every chunk, so picking another episode stops this
                        // download within one read.
                        if (episode != otrObservableData.episode) // another episode was picked since
                            killDownload = true
                        if(killDownload) // flag set to force termination of download in progress
                            throw Exception("killed download")
                        val bytesRead = inputBuffer.read(data) // read a chunk of up to 32000 bytes
                        buffer.write(data, 0, bytesRead) // write the chunk to local file
                        // The percentage below multiplies by 100L, which makes the product a Long.
                        // With Int arithmetic, 30,000,000 bytes * 100 would overflow.
                        totalBytesRead += bytesRead
                        // update the download percentage indicator
                        otrObservableData.downloadPercentage =
                            (totalBytesRead * 100L / contentLength)
                        // start playback after buffersize has been reached
                        if (!seekedToBufferPos && !downloadThenPlay && (otrObservableData.downloadPercentage > bufferSizePercentage)) {
                            // Example: for a 10,000,000-byte file, 19 full reads give 608,000
                            // bytes, and 608,000 * 100 / 10,000,000 = 6, the first value above 5.
                            // Playback starts at that point while the rest keeps downloading.
                            log ("going to try to play")
                            // set the coroutine's dispatcher to MAIN so we can interact with the GUI
                            withContext(Dispatchers.Main) {
                                // The episode is checked again on the main thread, because another
                                // one may have been picked while the dispatcher switched.
                                if (episode == otrObservableData.episode)
                                    beginPlayingEpisode(localFilename)
                            }
                            seekedToBufferPos = true // only start playback once
                        }
                    }
                    inputBuffer.close()
                    buffer.close()
                    log("download of ${episode.title} complete")
                    // In download-then-play mode, playback starts only after every byte is written
                    // and the file is closed.
                    if(downloadThenPlay) {
                        // set the coroutine's dispatcher to MAIN so we can interact with the GUI
                        withContext(Dispatchers.Main) {
                            if (episode == otrObservableData.episode)
                                beginPlayingEpisode(localFilename)
                        }
                    }
                } catch(exception: Exception) {
                    log("${exception}")
                    inputBuffer?.close()
                    buffer?.close()
                    // The partly written file is removed on every failure or kill.
                    removeFile(baseContext, localFilename)
                    // killDownload is true only when another pick or onDestroy stopped this
                    // download. A deliberate stop therefore shows no failure message, and leaves
                    // the player and progress to the episode picked since.
                    if (!killDownload) { // don't show message when we killed the download
                        otrMediaPlayer.pause()
                        otrObservableData.downloadPercentage = 0
                        otrObservableData.infoTextMsg = R.string.episode_download_failed
                        // Setting IDLE lets a later onPlay restart the episode through tryToPlay.
                        otrMediaPlayer.updatePlayerState(OtrMediaPlayer.OtrPlayerState.IDLE)
                    }
                }
                // Reached after both success and a caught failure, which releases any coroutine
                // waiting in the loop above.
                isDownloading.set(false)
            }
        }
    }
    /**
     * Runs on the main thread. When the player cannot start the file yet, the method posts itself
     * again every second with no retry limit. Metadata and notification are refreshed only after a
     * successful start.
     */
    fun beginPlayingEpisode(localFilename: String) {
        if (otrMediaPlayer.start(getFilePath(baseContext, localFilename))) { // true-> localFile is ready to play
            updateMediaSessionMetaData()
            updateNotification()
        }
        else // retry in one second
            handler.postDelayed({ beginPlayingEpisode(localFilename); }, 1000)
    }
    fun isPlaying(): Boolean {return((otrMediaPlayer.playerState == OtrMediaPlayer.OtrPlayerState.PLAYING))}
    fun isPaused(): Boolean {return((otrMediaPlayer.playerState == OtrMediaPlayer.OtrPlayerState.PAUSED))}
    /**
     * Each run schedules the next one a second later while the session is active, so the loop runs
     * during both play and pause. Position and duration are copied only while playing. The sleep
     * timer drops by one per tick: from 3, playback pauses on the third tick, and the expiry
     * message is posted a second after that.
     */
    fun tick() {
        handler.postDelayed({
            if((isPlaying()) && (otrMediaPlayer.currentPosition >=0)) {
                otrObservableData.position = otrMediaPlayer.currentPosition
                otrObservableData.duration = otrMediaPlayer.duration
                if(isPlaying())
                    updateMediaSessionState(PlaybackStateCompat.STATE_PLAYING)
                else
                    updateMediaSessionState(PlaybackStateCompat.STATE_PAUSED)
            }
            if(otrObservableData.sleepTimerSeconds > 0) {
                otrObservableData.sleepTimerSeconds -= 1
                if(otrObservableData.sleepTimerSeconds <= 0) {
                    otrMediaPlayer.pause()
                    handler.postDelayed({otrObservableData.infoTextMsg = R.string.sleep_timer_expired}, 1000)
                }
            }
            if(mediaSession.isActive) // keep ticking while the mediaSession is active
                tick()
        }, 1000) // loop while the MediaSession is active - play or pause
    }

    ////////// UI //////////////////////////////////////////////////////////////////////////////
    companion object {
        /**
         * One fixed id, so each startForeground call replaces the same notification.
         */
        private const val NOTIFY_ID = 999
        private const val OTR_CHANNEL_ID = "OTR_CHANNEL_ID"
        /**
         * Player positions count SEEK_MULTIPLIER units per second, which is how the two-second
         * check and the division by 1000 into milliseconds use them; 30 * SEEK_MULTIPLIER is 30
         * seconds.
         */
        private const val SEEK_MULTIPLIER = 1000000
    }
    /**
     * Rebuilt whenever the player state changes or playback starts. When there is no current
     * episode, the placeholder titles "Show" and "Episode" are used.
     */
    fun updateNotification() {
        val episode = getCurrentEpisode(baseContext)
        val showName: String = episode?.show?.title ?: "Show"
        val episodeName : String = episode?.title ?: "Episode"
        // Creating a channel whose id already exists does not add a second channel, so repeating
        // this on each update is harmless.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) { // create the channel, required for API 26(O) and higher
            val notificationManager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            val notificationChannel = NotificationChannel(OTR_CHANNEL_ID, resources.getString(R.string.app_name), NotificationManager.IMPORTANCE_LOW)
            notificationChannel.enableLights(false)
            notificationChannel.enableVibration(false)
            notificationChannel.lockscreenVisibility = Notification.VISIBILITY_PUBLIC
            notificationManager.createNotificationChannel(notificationChannel)
        }
        // build the pending intents to attach to the notification
        val pendingIntent = PendingIntent.getActivity( // pending intent to activity
            this, 0, Intent(this, MainActivity::class.java), PendingIntent.FLAG_IMMUTABLE
        )
        // The play/pause icon is fixed when the notification is built, which is why
        // onPlayerStateChanged rebuilds it. Actions are added in the order previous, rewind,
        // play/pause, forward, next, so compact indices 1, 2 and 3 show rewind, play/pause and
        // fast forward.
        val iconPlayPause = if(isPlaying()) R.drawable.ic_pause_white_24dp else R.drawable.ic_play_arrow_white_24dp
        // build the notification
        val builder = NotificationCompat.Builder(applicationContext, OTR_CHANNEL_ID)
            .setStyle(androidx.media.app.NotificationCompat.MediaStyle()
                .setMediaSession(mediaSession.sessionToken)
                .setShowActionsInCompactView(1, 2, 3)
                .setShowCancelButton(true)
                .setCancelButtonIntent(MediaButtonReceiver.buildMediaButtonPendingIntent(baseContext, PlaybackStateCompat.ACTION_STOP)))
            .setSmallIcon(R.drawable.notification)
            .setShowWhen(false)
            .setAutoCancel(true)
            .setVisibility(Notification.VISIBILITY_PUBLIC) // show on lockscreen
            .setContentIntent(pendingIntent) // pending Intent
            .setContentTitle(showName)
            .setContentText(episodeName)
            .setDeleteIntent(MediaButtonReceiver.buildMediaButtonPendingIntent(baseContext, PlaybackStateCompat.ACTION_STOP))
            .setDeleteIntent(MediaButtonReceiver.buildMediaButtonPendingIntent(baseContext, PlaybackStateCompat.ACTION_STOP))
            .addAction(NotificationCompat.Action(R.drawable.ic_skip_previous_white_24dp, "skip_previous",
                MediaButtonReceiver.buildMediaButtonPendingIntent(baseContext, PlaybackStateCompat.ACTION_SKIP_TO_PREVIOUS)))
            .addAction(NotificationCompat.Action(R.drawable.ic_fast_rewind_white_24dp, "rewind",
                MediaButtonReceiver.buildMediaButtonPendingIntent(baseContext, PlaybackStateCompat.ACTION_REWIND)))
            .addAction(NotificationCompat.Action(iconPlayPause, "PlayPause",
                MediaButtonReceiver.buildMediaButtonPendingIntent(baseContext, PlaybackStateCompat.ACTION_PLAY_PAUSE)))
            .addAction(NotificationCompat.Action(R.drawable.ic_fast_forward_white_24dp, "fast_forward",
                MediaButtonReceiver.buildMediaButtonPendingIntent(baseContext, PlaybackStateCompat.ACTION_FAST_FORWARD)))
            .addAction(NotificationCompat.Action(R.drawable.ic_skip_next_white_24dp, "skip_next",
                MediaButtonReceiver.buildMediaButtonPendingIntent(baseContext, PlaybackStateCompat.ACTION_SKIP_TO_NEXT)))
        if (otrObservableData.episode != null) {
            // The large icon is set only when the show's image file exists locally, scaled to 96
            // by 96.
            val imageFilename = otrObservableData.episode?.show!!.imageFilename
            if(fileExists(baseContext, imageFilename))
                builder.setLargeIcon(getResizedBitmap(baseContext, imageFilename, 96, 96, false, true))
        }
        // Each call reposts the notification and keeps the service in the foreground under the
        // same id.
        startForeground(NOTIFY_ID, builder.build()) // start the service (foreground)
        // The session state is refreshed after the notification so that its actions match the same
        // player state.
        try {
            if (isPlaying())
                updateMediaSessionState(PlaybackStateCompat.STATE_PLAYING)
            else
                updateMediaSessionState(PlaybackStateCompat.STATE_PAUSED)
        } catch (e: Exception) {log("updateMediaSessionState FAILED with an exception"); log("${e.localizedMessage}") }
     }

    ///////////// OtrMediaPlayer listener /////////////////////////////////////////////////////
    override fun onPlaybackCompleted() {
        // With continuous play, the next episode starts, except at the show's last episode, where
        // playNextEpisode changes nothing. Otherwise the position returns to the start.
        if (getContinousPlay(baseContext)){
            playNextEpisode()
        } else // episode is done, back to beginning
            seek(0)
    }
    override fun onError() {log("TODO: onError")}
    override fun onPlayerStateChanged(newState: OtrMediaPlayer.OtrPlayerState) {
        log("onPlayerStateChanged: $newState")
        // Mirrors the player state into the shared data and rebuilds the notification so its icon
        // matches.
        otrObservableData.isPlaying = isPlaying()
        updateNotification()
    }

    ///////////// MediaBrowserServiceCompat ///////////////////////////////////////////////////
    override fun onGetRoot(clientPackageName: String, clientUid: Int, rootHints: Bundle?): MediaBrowserServiceCompat.BrowserRoot? {
        // Every client gets the same root, with no extras.
        log("in onGetRoot")
        return BrowserRoot(OTR_MEDIA_ID_ROOT, null)
    }
    /**
     * Browse ids for the fixed nodes. onLoadChildren tests these before the catalog ids, so a
     * catalog id equal to one of them would never reach inTheTree.
     */
    val OTR_MEDIA_ID_ROOT = "OTR_MEDIA_ID_ROOT"
    val OTR_MEDIA_ID_GENRES = "OTR_MEDIA_ID_GENRES"
    val OTR_MEDIA_ID_RECENT = "OTR_MEDIA_ID_RECENT"
    val OTR_MEDIA_ID_SEARCH = "OTR_MEDIA_ID_SEARCH"
    /**
     * Builds the tree: the root lists Recent and Genres, Recent lists the current episodes as
     * playable, Genres lists each genre as browsable, and any other id goes to inTheTree. The
     * result is sent before returning, and an id that matches nothing yields an empty list.
     */
    override fun onLoadChildren(parentId: String, result: Result<List<MediaItem>>) {
        log("in onLoadChildren")
        val mediaItems = mutableListOf<MediaItem>() // MutableList
        if(parentId == OTR_MEDIA_ID_ROOT) { // ROOT OF THE TREE = with address [OTR_MEDIA_ID_ROOT]
            // OTR_MEDIA_ID_RECENT
            var description = MediaDescriptionCompat.Builder()
                .setMediaId(OTR_MEDIA_ID_RECENT)
                .setTitle(baseContext.getString(R.string.recent))
                .setIconUri(Uri.parse("android.resource://com.briravik.otr_kotlin/drawable/mic_128x128"))
                .setSubtitle("").build()
            mediaItems.add(MediaItem(description, MediaItem.FLAG_BROWSABLE))
            // OTR_MEDIA_ID_GENRES
            description = MediaDescriptionCompat.Builder()
                .setMediaId(OTR_MEDIA_ID_GENRES)
                .setTitle(baseContext.getString(R.string.genres))
                .setIconUri(Uri.parse("android.resource://com.briravik.otr_kotlin/drawable/mic_128x128"))
                .setSubtitle("${genres.size} genres").build()
            mediaItems.add(MediaItem(description, MediaItem.FLAG_BROWSABLE))
        }
        else if (parentId == OTR_MEDIA_ID_RECENT) {// build the list of recent
                for(episode in getCurrentEpisodes(baseContext)) {
                    val description = MediaDescriptionCompat.Builder()
                        .setMediaId(episode.mediaId)
                        .setTitle(episode.show.title)
                        .setIconUri(Uri.parse("android.resource://com.briravik.otr_kotlin/drawable/mic_128x128"))
                        .setSubtitle(episode.title).build()
                    mediaItems.add(MediaItem(description, MediaItem.FLAG_PLAYABLE))
                }
        }
        else if(parentId == OTR_MEDIA_ID_GENRES) {
            log("there are ${genres.size} genres")
            for(genre in genres)
                run {
                    val description = MediaDescriptionCompat.Builder().setMediaId(genre.mediaId)
                    .setTitle(genre.title)
                    .setIconUri(Uri.parse("android.resource://com.briravik.otr_kotlin/drawable/mic_128x128"))
                    .setSubtitle(genre.subtitle).build()
                    mediaItems.add(MediaItem(description, MediaItem.FLAG_BROWSABLE))
                }
            }
        else // otr catalog tree parent child interior link
            inTheTree(parentId, mediaItems)
        log("onLoadChildren is sending ${mediaItems.size} mediaItems")
        log("there are ${genres.size} genres")
        result.sendResult(mediaItems)
    }
    /**
     * The parent id is split on newlines. One part is matched against genre.mediaId and lists that
     * genre's shows. Two parts match the second part against show.title in every genre, so a title
     * found in two genres lists its episodes twice.
     */
    fun inTheTree(parentMediaId: String, mediaItems: MutableList<MediaItem>) {
        val words = parentMediaId.split("\n")
        when (words.size) {
            1 -> { // all shows from a genre
                for (genre in genres) {
                    if (parentMediaId == genre.mediaId) {
                        for (show in genre.shows) {
                            val description = MediaDescriptionCompat.Builder()
                                .setMediaId(show.mediaId)
                                .setTitle(show.title)
                                .setIconUri(Uri.parse("android.resource://com.briravik.otr_kotlin/drawable/mic_128x128"))
                                .setSubtitle(show.subtitle).build()

                            mediaItems.add(MediaItem(description, MediaItem.FLAG_BROWSABLE))
                        }
                    }
                }
            }
            2 -> { // episodes for a single show in a genre
                val showTitle = words[1]
                for (genre in genres) {
                    for (show in genre.shows) {
                        if (showTitle == show.title) {
                            // start the list one episode before the most recent episode
                            val firstEpisode =
                                Math.max(0, getRecentEpisodeIndex(baseContext, show) - 1)
                            // Example: recent index 10 in a 12-episode show gives first 9 and last
                            // min(12, 16) = 12, listing episodes 9 to 11. Recent index 0 gives
                            // first max(0, -1) = 0.
                            val lastEpisode =
                                Math.min(show.episodes.size, firstEpisode + 7) // and list at most 7 episodes
                            for (e in firstEpisode until lastEpisode) {
                                val episode = show.episodes[e]
                                val description = MediaDescriptionCompat.Builder()
                                    .setMediaId(episode.mediaId)
                                    .setTitle(episode.title)
                                    .setIconUri(Uri.parse("android.resource://com.briravik.otr_kotlin/drawable/mic_128x128"))
                                    .setSubtitle(episode.subtitle).build()
                                mediaItems.add(MediaItem(description, MediaItem.FLAG_PLAYABLE))
                            }
                        }
                    }
                }
            }
            else -> { // not used
                log("should never happen")
            }
        }
    }

    ///////////// OtrDataListener /////////////////////////////////////////////////////////////
    override fun onEpisodeChanged(episode: Episode?) {
        // The argument is ignored and the current value is re-read; a null episode starts nothing.
        if (otrObservableData.episode != null)
            tryToPlay(otrObservableData.episode!!)
    }
    override fun onPositionChanged(position: Long) {}
    override fun onDownloadPercentageChanged(downloadPercentage: Long) {}
    /**
     * Re-publishes the metadata so the duration appears once it becomes positive.
     */
    override fun onDurationChanged(duration: Long) {
      updateMediaSessionMetaData()
    }
    override fun onSleepExpirationTimerChanged(newValue: Int) {}
    override fun onInfoTextMsgChanged(stringId: Int) {}
    override fun onIsPlayingChanged(isPlaying: Boolean) {}

    ////////// SEEK ////////////////////////////////////////////////////////////////////////////
    // negative positions go to the start, positions past the end are ignored
    fun seek(usec: Long) {
        // Example with a duration of 600,000,000: 10,000,000 minus 30,000,000 seeks to 0, while
        // 590,000,000 plus 30,000,000 is at or past the end and is ignored, leaving the position
        // unchanged.
        if(usec < 0)
            otrMediaPlayer.seekTo(0)
        else
            if(usec < otrMediaPlayer.duration)
                otrMediaPlayer.seekTo(usec)
    }
}
