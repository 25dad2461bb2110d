/*
 * Runs the player's main screen for a radio-show app. It finds the views, starts OtrService and
 * connects a MediaBrowserCompat to it; once connected, a MediaControllerCompat carries the
 * transport button presses to the service. After registering as otrObservableData's listener, the
 * activity gets episode, position, duration, download, info-message and sleep-timer changes
 * through its OtrDataListener methods, and each one updates the matching view. The show-selection
 * and settings panels slide in over the player, and back or up navigation closes whichever panel
 * is open before the activity itself is left. Playback times arrive in microseconds and are turned
 * into whole seconds for the seek bar and into m:ss or h:mm:ss text.
 */
package com.briravik.otr_kotlin

import android.content.ComponentName
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.res.Configuration
import android.content.res.Resources
import android.graphics.Color
import android.os.Bundle
import android.os.Handler
import android.support.v4.media.MediaBrowserCompat
import android.support.v4.media.MediaMetadataCompat
import android.support.v4.media.session.MediaControllerCompat
import android.support.v4.media.session.PlaybackStateCompat
import android.util.DisplayMetrics
import android.view.Gravity
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.SeekBar
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.constraintlayout.widget.Guideline
import androidx.transition.Slide
import androidx.transition.TransitionManager
import com.google.android.material.snackbar.Snackbar

/**
 * Most view fields are lateinit and filled by setupViews in onCreate, so any method that touches a
 * view must run after that call.
 */
class MainActivity : AppCompatActivity(), OtrDataListener {
    lateinit var advertising: Advertising
    lateinit var mainLayout: ConstraintLayout
    lateinit var micImageView: ImageView
    lateinit var backgroundImageView: OtrImageView
    lateinit var settingsLayout: LinearLayout
    lateinit var selectLayout: ConstraintLayout
    lateinit var positionSeekBar: SeekBar
    lateinit var downloadProgressBar: ProgressBar
    lateinit var selectionManager: SelectionManager
    lateinit var settingsScreen: SettingsScreen
    lateinit var mediaBrowser: MediaBrowserCompat
    /**
     * True while the user drags the seek bar and for 500 ms after release; while true,
     * onPositionChanged drops playback updates so the thumb and time text are not moved by the
     * service.
     */
    var positionSeekBarIsTracking = false
    lateinit var playPauseImageView: ImageView
    lateinit var rewindImageView: ImageView
    lateinit var fastForwardImageView: ImageView
    lateinit var skipNextImageView: ImageView
    lateinit var skipBackImageView: ImageView
    lateinit var infoTextView: TextView
    lateinit var leftSideVerticalGuideline: Guideline
    lateinit var rightSideVerticalGuideline: Guideline
    lateinit var leftSideBottomGuideline: Guideline
    lateinit var rightSideBottomGuideline: Guideline

    // Sleep timer display
    lateinit var toolbarSleepTimerTextView: TextView
    lateinit var toolbarSleepTimerImageView: ImageView
    // Settings icon
    lateinit var toolbarSettingsImageView: ImageView

    override fun onCreate(savedInstanceState: Bundle?) {
        // The tablet test uses the physical screen diagonal from isTablet, so only screens under
        // 6.5 inches are locked to portrait.
        if (!isTablet()) {
            // Phones are locked to portrait.
            requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
        }

        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)

        // Must come before onOrientationChange, handleMenuButtonClicks and the SettingsScreen
        // constructor, which all read lateinit views and would throw if they were still unset.
        setupViews()

        val myToolbar = findViewById<Toolbar>(R.id.otrToolbar)
        setSupportActionBar(myToolbar)

        // Applies the guideline layout for the starting orientation; later changes reach the same
        // method through onConfigurationChanged.
        onOrientationChange()
        // Started through the application context as a started service, so it runs apart from the
        // browser connection; onDestroy stops it again.
        applicationContext.startService(Intent(this, OtrService::class.java))


        advertising = Advertising(this)
        // Only built here; the connection is opened in onStart and closed in onStop, and
        // mediaBrowserCallback wires up the controls when it succeeds.
        mediaBrowser = MediaBrowserCompat(
            this,
            ComponentName(this, OtrService::class.java),
            mediaBrowserCallback,
            null
        )
        selectionManager = SelectionManager(this)
        settingsScreen = SettingsScreen(settingsLayout)

        // Clicking on the mic opens the show selection.
        val activity = this
        micImageView.setOnClickListener {
            // Only open the selection if the genre list is initialized.
            if (genres.size > 0) {
                // Opening the selection also hides the toolbar items and paints the ad and control
                // areas black through showMenuItems(false).
                activity.showSelectTabs(true)
                activity.showMenuItems(false)
                // The catalog is checked for updates each time the selection panel is opened, not
                // once per launch.
                checkForCatalogUpdates(activity)
            }
        }

        handleMenuButtonClicks()
        showMenuItems(true)


        positionSeekBar.setOnSeekBarChangeListener(onPositionSeekBarChange)

        // Initialize the progress bar
        downloadProgressBar.progress = 0

        // Register the main activity with otrObservableData.
        otrObservableData.mainActivityListener = this

        // Try to load up the background image if we know what it is.
        getLatestImageFilename(applicationContext)?.let {
            // The file name comes from an earlier setLatestImageFilename call in
            // onMetadataChanged; when none has been saved the let block is skipped and no image
            // loads.
            backgroundImageView.load(it, false, true)
        }
    }


    override fun onStart() {
        super.onStart()
        // Paired with disconnect in onStop, so the controller exists only while the activity is
        // started.
        mediaBrowser.connect()
    }

    override fun onStop() {
        super.onStop()

        // The controller is null if the browser never connected, and the safe call then skips
        // unregistering.
        MediaControllerCompat.getMediaController(this)?.unregisterCallback(controllerCallback)
        mediaBrowser.disconnect()
    }

    override fun onDestroy() {
        super.onDestroy()
        // Stop getting callbacks on this activity.
        otrObservableData.mainActivityListener = null

        stopService(Intent(this, OtrService::class.java))
    }

    override fun onSupportNavigateUp(): Boolean {
        handleBackPressed()
        return true
    }

    override fun onBackPressed() {
        // Falls back to the default back behaviour only when no panel was open to close.
        if (false == handleBackPressed()) {
            super.onBackPressed()
        }
    }

    /**
     * Returns true when it closed a panel. The selection panel is checked first, so if both were
     * visible only it closes on this press. The toolbar items are made visible again even when
     * nothing is closed.
     */
    fun handleBackPressed(): Boolean {
        log("supportActionBar is ${supportActionBar}")
        showMenuItems(true)

        if (View.VISIBLE == selectLayout.visibility) {
            showSelectTabs(false)
            supportActionBar?.setDisplayHomeAsUpEnabled(false)
            supportActionBar?.setDisplayShowHomeEnabled(false)
            return true
        }

        if (View.VISIBLE == settingsLayout.visibility) {
            showSettingsLayout(false)
            supportActionBar?.setDisplayHomeAsUpEnabled(false)
            supportActionBar?.setDisplayShowHomeEnabled(false)
            return true
        }

        return false
    }

    /**
     * Computes the diagonal in inches from pixels divided by dots per inch on each axis. For
     * example, 1080 by 1920 pixels at 420 dpi gives about 2.57 by 4.57 inches, a diagonal near
     * 5.24, so the device counts as a phone.
     */
    fun isTablet(): Boolean {
        val dm = DisplayMetrics()
        windowManager.defaultDisplay.getMetrics(dm)
        val screenHeight = dm.heightPixels / dm.ydpi
        val screenWidth = dm.widthPixels / dm.xdpi

        return Math.sqrt(screenWidth * screenWidth + screenHeight.toDouble() * screenHeight) >= 6.5
    }

    fun handleMenuButtonClicks() {
        val activity = this
        toolbarSettingsImageView.setOnClickListener {
            activity.showSettingsLayout(true)
            activity.showMenuItems(false)
        }

        // Toggles the timer. A running count in otrObservableData is set to zero; otherwise the
        // duration saved by getSleepTimerSeconds starts it, and if that is zero a usage hint is
        // shown instead.
        toolbarSleepTimerImageView.setOnClickListener {
            if (otrObservableData.sleepTimerSeconds > 0) {
                Snackbar.make(findViewById(R.id.mainLayout), R.string.sleep_timer_is_off, Snackbar.LENGTH_LONG).show()
                otrObservableData.sleepTimerSeconds = 0
            } else {
                if (getSleepTimerSeconds(activity) > 0) {
                    val seconds = getSleepTimerSeconds(activity)
                    // Integer division rounds down, so 1800 seconds reads as 30 minutes and 90
                    // seconds as 1 minute.
                    val minutes: Int = seconds / 60
                    val message = "Sleep timer will expire in $minutes minutes."
                    Snackbar.make(findViewById(R.id.mainLayout), message, Snackbar.LENGTH_LONG).show()
                    otrObservableData.sleepTimerSeconds = seconds
                } else {
                    Snackbar.make(findViewById(R.id.mainLayout), R.string.sleep_timer_usage, Snackbar.LENGTH_LONG).show()
                }
            }
            // Refreshes the icon and countdown text so they match the new timer value at once.
            activity.updateMenuItems()
        }
    }


    /**
     * Called with false while a panel is open and true when returning to the player. Dimming
     * depends on the saved duration from getSleepTimerSeconds, not on whether a countdown is
     * running, so a configured timer looks active even while off.
     */
    fun showMenuItems(visible: Boolean) {
        toolbarSettingsImageView.visibility = getVisibility(visible)
        toolbarSleepTimerImageView.visibility = getVisibility(visible)
        toolbarSleepTimerTextView.visibility = getVisibility(visible)

        if (getSleepTimerSeconds(this) > 0) {
            toolbarSleepTimerImageView.alpha = 1.0f
            toolbarSleepTimerTextView.alpha = 1.0f
        } else {
            toolbarSleepTimerImageView.alpha = 0.3f
            toolbarSleepTimerTextView.alpha = 0.3f
        }

        // Black behind the ad and controls while a panel is open, transparent over the background
        // image otherwise.
        val color = if (visible) Color.TRANSPARENT else Color.BLACK

        findViewById<RelativeLayout>(R.id.adLayout).setBackgroundColor(color)
        findViewById<ConstraintLayout>(R.id.controls).setBackgroundColor(color)

        updateMenuItems()
    }

    fun updateMenuItems() {
        if (otrObservableData.sleepTimerSeconds > 0) {
            // prettyTime expects microseconds, so seconds are scaled first; converting to Long
            // before multiplying keeps values above 2147 seconds from overflowing Int. For
            // example, 125 seconds becomes 125,000,000 and shows as 2:05.
            val usec = otrObservableData.sleepTimerSeconds.toLong() * 1000000
            toolbarSleepTimerTextView.text = usec.prettyTime()
            toolbarSleepTimerImageView.setImageResource(R.drawable.ic_alarm_white_24dp)
        }
        else {
            toolbarSleepTimerTextView.text = getString(R.string.off)
            toolbarSleepTimerImageView.setImageResource(R.drawable.ic_alarm_off_white_24dp)
        }
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        onOrientationChange()
    }

    fun onOrientationChange() {
        // Try to load up the background image if we know what it is.
        getLatestImageFilename(applicationContext)?.let {
            backgroundImageView.load(it, false, true)
        }

        // The ad height is the unit for the bottom guidelines. In portrait the left vertical
        // guideline sits at full width and the right one at zero, with the bottom guidelines three
        // ad heights and one ad height above the bottom. In landscape both vertical guidelines sit
        // at the middle, and the right bottom guideline rises to a third of the whole display
        // height, read from the system resources rather than the window.
        val adHeight = resources.getDimensionPixelSize(R.dimen.otr_ad_height)
        if (resources.configuration.orientation == Configuration.ORIENTATION_PORTRAIT) {
            leftSideVerticalGuideline.setGuidelinePercent(1.0f)
            rightSideVerticalGuideline.setGuidelinePercent(0.00f)
            leftSideBottomGuideline.setGuidelineEnd(adHeight * 3)
            rightSideBottomGuideline.setGuidelineEnd(adHeight)
        }
        else {
            leftSideVerticalGuideline.setGuidelinePercent(0.50f)
            rightSideVerticalGuideline.setGuidelinePercent(0.5f)
            leftSideBottomGuideline.setGuidelineEnd(adHeight)
            rightSideBottomGuideline.setGuidelineEnd(Resources.getSystem().displayMetrics.heightPixels / 3)
        }
    }

    fun isLandscape() =
        resources.configuration.orientation == Configuration.ORIENTATION_LANDSCAPE

    fun onEpisodeSelected(selectedEpisode: Episode) {
        showSelectTabs(false)
        otrObservableData.episode = selectedEpisode
        showMenuItems(true)
    }

    /**
     * A nonzero argument is a string resource id shown as is; zero shows the show title, episode
     * title and airdate on three lines, with empty lines for any that are missing. The play/pause
     * icon is refreshed in both cases.
     */
    fun updateInfoText(infoMsg: Int) {
        if (0 != infoMsg) {
            infoTextView.text = getString(infoMsg)
        }
        else {
            val show = otrObservableData.episode?.show?.title ?: ""
            val episode = otrObservableData.episode?.title ?: ""
            val airdate = otrObservableData.episode?.airdate ?: ""
            infoTextView.text = "$show\n$episode\n$airdate"
        }
        updatePlayPauseButton(otrObservableData.isPlaying)

    }

    // Formats a time given in microseconds.
    fun Long.prettyTime(): String {
        // Integer division of microseconds truncates to whole seconds. Hours appear only from 60
        // minutes up: 3,725,000,000 gives 3725 seconds, 62 minutes and 5 seconds, so "1:02:05";
        // 125,000,000 gives "2:05" with no leading zero on the minutes.
        val secs = this / 1000000
        val sec = secs.rem(60)
        val mins = secs / 60
        val min = mins.rem(60)
        val secStr = String.format("%02d", sec)

        return when {
            mins > 59 -> {
                val hours = mins / 60
                "$hours:${String.format("%02d", min)}:$secStr"
            }
            else -> {
                "$min:$secStr"
            }
        }
    }

    /**
     * The bar works in whole seconds, so a duration of 1,805,500,000 microseconds gives a max of
     * 1805; the progress is truncated the same way.
     */
    fun updatePositionSeekBar(position: Long, duration: Long) {
        positionSeekBar.max = (duration / 1000000).toInt()
        positionSeekBar.progress = (position / 1000000).toInt()
    }

    fun updatePlayPauseButton(isPlaying: Boolean) {
        if (isPlaying) {
            playPauseImageView.setImageResource(R.drawable.ic_pause_circle_outline_white_24dp)
            micImageView.setImageResource(R.drawable.mic_on_the_air)
        } else {
            playPauseImageView.setImageResource(R.drawable.ic_play_circle_outline_white_24dp)
            micImageView.setImageResource(R.drawable.mic_off_the_air)
        }
    }

    fun updatePositionDurationText(position: Long) {
        // The duration comes from otrObservableData, not from a parameter, so the text stays
        // correct while the user drags and only the position changes.
        findViewById<TextView>(R.id.positionTextView).text = position.prettyTime()
        findViewById<TextView>(R.id.durationTextView).text = otrObservableData.duration.prettyTime()

    }

    /**
     * beginDelayedTransition is called before the visibility change so that change is animated as
     * a 200 ms slide from the right, limited to this panel. The selection manager gets the current
     * episode, which may be null, each time the panel appears.
     */
    fun showSelectTabs(visible: Boolean) {
        with(Slide(Gravity.RIGHT)) {
            duration = 200
            addTarget(selectLayout)
            TransitionManager.beginDelayedTransition(mainLayout, this)
        }

        if (visible) {
            selectLayout.visibility = View.VISIBLE
            selectionManager.isAppearing(otrObservableData.episode)
        } else {
            selectLayout.visibility = View.GONE
        }
        supportActionBar?.setDisplayHomeAsUpEnabled(visible)
        supportActionBar?.setDisplayShowHomeEnabled(visible)
    }

    /**
     * Uses the same slide transition as the selection panel, begun before the visibility change so
     * the change is animated.
     */
    fun showSettingsLayout(visible: Boolean) {
        with(Slide(Gravity.RIGHT)) {
            duration = 200
            addTarget(settingsLayout)
            TransitionManager.beginDelayedTransition(mainLayout, this)
        }

        if (visible) {
            settingsLayout.visibility = View.VISIBLE
        } else {
            settingsLayout.visibility = View.GONE
        }
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.setDisplayShowHomeEnabled(true)
    }

    fun setupViews() {
        mainLayout = findViewById(R.id.mainLayout)
        settingsLayout = findViewById(R.id.settingsLayout)
        selectLayout = findViewById(R.id.selectLayout)
        micImageView = findViewById(R.id.micImageView)
        positionSeekBar = findViewById(R.id.positionSeekBar)
        downloadProgressBar = findViewById(R.id.downloadProgressBar)
        backgroundImageView = findViewById(R.id.backgroundImageView)
        toolbarSettingsImageView = findViewById(R.id.toolbarSettingsImageView)
        toolbarSleepTimerImageView = findViewById(R.id.toolbarSleepTimerImageView)
        toolbarSleepTimerTextView = findViewById(R.id.toolbarSleepTimerTextView)
        playPauseImageView = findViewById(R.id.playPauseImageView)
        fastForwardImageView = findViewById(R.id.fastForwardImageView)
        rewindImageView = findViewById(R.id.rewindImageView)
        skipNextImageView = findViewById(R.id.skipNextImageView)
        skipBackImageView = findViewById(R.id.skipBackImageView)
        infoTextView = findViewById(R.id.infoTextView)
        leftSideVerticalGuideline = findViewById(R.id.leftSideVerticalGuideline)
        rightSideVerticalGuideline = findViewById(R.id.rightSideVerticalGuideline)
        leftSideBottomGuideline = findViewById(R.id.leftSideBottomGuideline)
        rightSideBottomGuideline = findViewById(R.id.rightSideBottomGuideline)
    }

    /**
     * On connection, a controller is built from the session token and attached to the activity,
     * which lets getMediaController find it in onStop and in the seek listener. The transport
     * button listeners are set only here, so the buttons do nothing before the first connection,
     * and each reconnect replaces them with ones bound to the new controller.
     */
    val mediaBrowserCallback = object : MediaBrowserCompat.ConnectionCallback() {
        override fun onConnected() {
            super.onConnected()

            val mediaController = MediaControllerCompat(this@MainActivity, mediaBrowser.sessionToken)

            MediaControllerCompat.setMediaController(this@MainActivity, mediaController)

            playPauseImageView.setOnClickListener {
                // With no playback state yet, the button only shows a ready message; any state
                // other than playing, including paused or stopped, leads to play.
                if (null == mediaController.playbackState) {
                    Snackbar.make(findViewById(R.id.mainLayout), R.string.ready, Snackbar.LENGTH_LONG).show()
                }
                else {
                    val rawState = mediaController.playbackState.state
                    log("in playPauseButton.setOnClickListener state is $rawState")
                    if (PlaybackStateCompat.STATE_PLAYING == rawState) {
                        mediaController.transportControls.pause()
                    } else {
                        mediaController.transportControls.play()
                    }
                }

            }

            rewindImageView.setOnClickListener {
                mediaController.transportControls.rewind()
            }

            fastForwardImageView.setOnClickListener {
                mediaController.transportControls.fastForward()
            }

            skipBackImageView.setOnClickListener {
                mediaController.transportControls.skipToPrevious()
            }

            skipNextImageView.setOnClickListener {
                mediaController.transportControls.skipToNext()
            }

            // Unregistered in onStop before the browser disconnects.
            mediaController.registerCallback(controllerCallback)
        }

        override fun onConnectionFailed() {
            super.onConnectionFailed()
            // TODO - handle onConnectionFailed
            log("TODO - onConnectionFailed")
        }

        override fun onConnectionSuspended() {
            super.onConnectionSuspended()
            // TODO - handle onConnectionSuspended
            log("TODO - onConnectionSuspended")
        }
    }

    var controllerCallback: MediaControllerCompat.Callback = object : MediaControllerCompat.Callback() {
        override fun onPlaybackStateChanged(playbackState: PlaybackStateCompat?) {
        }

        // The metadata is only logged; the image comes from otrObservableData's current episode,
        // and nothing happens when there is no episode or show.
        override fun onMetadataChanged(metadata: MediaMetadataCompat?) {
            log("onMetadataChanged: ${metadata?.getString(MediaMetadataCompat.METADATA_KEY_TITLE)}")

            val show = otrObservableData.episode?.show

            show?.apply {
                // Load the image
                backgroundImageView.load(this.imageFilename, false, true)

                // Save the new location
                setLatestImageFilename(applicationContext, this.imageFilename)
            }
        }
    }

    val mediaBrowserSubscriptionCallback = object : MediaBrowserCompat.SubscriptionCallback() {
        override fun onChildrenLoaded(parentId: String, children: MutableList<MediaBrowserCompat.MediaItem>) {
            super.onChildrenLoaded(parentId, children)
            // TODO - handle onChildrenLoaded
            log("TODO - in mediaBrowserSubscriptionCallback onChildrenLoaded was called, children size is ${children.size}")
        }

        override fun onError(parentId: String) {
            super.onError(parentId)
            // TODO - handle onError
            log("TODO - in mediaBrowserSubscriptionCallback onError was called")
        }
    }

    val onPositionSeekBarChange = object : SeekBar.OnSeekBarChangeListener {
        override fun onProgressChanged(seekBar: SeekBar?, progress: Int, fromUser: Boolean) {
            if (positionSeekBarIsTracking) {
                // The seek bar holds seconds, so the text preview converts back to microseconds;
                // for example, progress 90 is shown as 1:30.
                updatePositionDurationText(positionSeekBar.progress * 1000000L)
            }
        }

        override fun onStartTrackingTouch(seekBar: SeekBar?) {
            positionSeekBarIsTracking = true
        }

        override fun onStopTrackingTouch(seekBar: SeekBar?) {
            // Stop tracking after a short delay.
            Handler().postDelayed(
                {
                    // Keeps onPositionChanged ignoring updates for half a second after release, so
                    // the thumb is left where the user put it.
                    positionSeekBarIsTracking = false
                },
                500
            )

            val controller = MediaControllerCompat.getMediaController(this@MainActivity)
            // The seek target is the bar's seconds converted to microseconds. For example, 90
            // becomes 90,000,000. The controller is null until the browser has connected.
            controller?.transportControls?.seekTo(seekBar!!.progress * 1000000L)
        }
    }

    // OtrDataListener stuff here
    override fun onEpisodeChanged(episode: Episode?) {
        // The parameter is not used; updateInfoText reads the episode from otrObservableData.
        updateInfoText(0)
    }

    override fun onIsPlayingChanged(isPlaying: Boolean) {
        updatePlayPauseButton(isPlaying)
    }

    override fun onPositionChanged(position: Long) {
        // Each update also calls updateInfoText(0), which replaces any message set through
        // onInfoTextMsgChanged with the episode text.
        if (!positionSeekBarIsTracking) {
            updatePositionSeekBar(position, otrObservableData.duration)
            updatePositionDurationText(position)
            updateInfoText(0)
        }
    }

    override fun onDurationChanged(duration: Long) {
        // A new duration resets the bar to the start; the next position update moves the thumb.
        updatePositionSeekBar(0, duration)
    }

    override fun onDownloadPercentageChanged(percentage: Long) {
        downloadProgressBar.progress = percentage.toInt()
    }

    override fun onInfoTextMsgChanged(infoTextMsg: Int) {
        updateInfoText(infoTextMsg)
    }

    override fun onSleepExpirationTimerChanged(newSleepTimer: Int) {
        // The new value is not read here; updateMenuItems takes the running count from
        // otrObservableData.
        updateMenuItems()
    }


}
