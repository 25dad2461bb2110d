/*
 * Shadows that pass a media controller's transport commands and media keys straight to the
 * callback of the OtrService held by SessionRouting, so a test can drive the service's session as
 * a controller would. Each shadowed method forwards its arguments unchanged to the matching
 * callback method and returns what that method returns. SessionRouting.service must be assigned
 * before any command is sent.
 */
package com.briravik.otr_kotlin

import android.content.Intent
import android.media.session.MediaController
import android.os.Bundle
import android.view.KeyEvent
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowMediaController

/**
 * The device's part of media sessions, which Robolectric leaves out: Android's session service
 * hands a controller's commands and media keys to the session's callback (here OtrService's).
 */
object SessionRouting {
    /**
     * Being lateinit, reading it before assignment throws UninitializedPropertyAccessException, so
     * every routed command fails until a test sets it.
     */
    lateinit var service: OtrService
    /**
     * A getter, not a stored value: the callback is read again on each command, so assigning a new
     * service redirects every later command to it.
     */
    val callback get() = service.mediaSessionCallback
}

/**
 * Every method here goes through SessionRouting.callback at call time, so one shadow serves
 * whichever service is current.
 */
@Implements(MediaController.TransportControls::class)
class RoutedTransportControls {
    @Implementation protected fun play() = SessionRouting.callback.onPlay()
    @Implementation protected fun pause() = SessionRouting.callback.onPause()
    @Implementation protected fun stop() = SessionRouting.callback.onStop()
    @Implementation protected fun seekTo(position: Long) = SessionRouting.callback.onSeekTo(position)
    @Implementation protected fun fastForward() = SessionRouting.callback.onFastForward()
    @Implementation protected fun rewind() = SessionRouting.callback.onRewind()
    @Implementation protected fun skipToNext() = SessionRouting.callback.onSkipToNext()
    @Implementation protected fun skipToPrevious() = SessionRouting.callback.onSkipToPrevious()
    /**
     * Null mediaId and extras are passed on as they are; the callback decides what null means.
     */
    @Implementation protected fun playFromMediaId(mediaId: String?, extras: Bundle?) = SessionRouting.callback.onPlayFromMediaId(mediaId, extras)
    @Implementation protected fun playFromSearch(query: String?, extras: Bundle?) = SessionRouting.callback.onPlayFromSearch(query, extras)
    /**
     * The only command whose callback name differs from its own: sendCustomAction reaches
     * onCustomAction.
     */
    @Implementation protected fun sendCustomAction(action: String, extras: Bundle?) = SessionRouting.callback.onCustomAction(action, extras)
}

@Implements(MediaController::class)
class RoutedMediaController : ShadowMediaController() {
    /**
     * onMediaButtonEvent takes an Intent, so the key is wrapped in an ACTION_MEDIA_BUTTON intent
     * under EXTRA_KEY_EVENT; the callback's Boolean, whether it handled the key, is returned as
     * the dispatch result.
     */
    @Implementation
    protected fun dispatchMediaButtonEvent(keyEvent: KeyEvent): Boolean =
        SessionRouting.callback.onMediaButtonEvent(Intent(Intent.ACTION_MEDIA_BUTTON).putExtra(Intent.EXTRA_KEY_EVENT, keyEvent))
}
