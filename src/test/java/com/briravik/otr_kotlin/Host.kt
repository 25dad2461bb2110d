package com.briravik.otr_kotlin

import android.content.ComponentName
import android.content.Intent
import android.os.Looper
import androidx.media.MediaBrowserServiceCompat
import java.net.Socket
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

/**
 * Does the host's part, as Android would: creates OtrService (startService), hands its binder to
 * MediaBrowserCompat's bind, launches MainActivity and runs the main looper.
 */
class Host {
    val application = RuntimeEnvironment.getApplication()
    lateinit var service: OtrService
    lateinit var controller: ActivityController<MainActivity>
    val activity get() = controller.get()

    fun start(): Host {
        otrObservableData = OtrObservableData()
        waitForArchive()
        val component = ComponentName(application, OtrService::class.java)
        service = Robolectric.buildService(OtrService::class.java).create().get()
        val binder = service.onBind(Intent(MediaBrowserServiceCompat.SERVICE_INTERFACE).setComponent(component))
        shadowOf(application).setComponentNameAndServiceForBindService(component, binder)
        controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        repeat(5) { idle() }
        return this
    }

    fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /** Runs the main looper until the condition holds, for at most ten seconds. */
    fun waitUntil(condition: () -> Boolean): Boolean {
        val end = System.currentTimeMillis() + 10_000
        while (System.currentTimeMillis() < end) {
            idle()
            if (condition()) return true
            Thread.sleep(20)
        }
        return condition()
    }

    /** The build starts the archive stand-in beside the tests; it may still be coming up. */
    private fun waitForArchive() {
        repeat(100) {
            try {
                Socket("127.0.0.1", 443).close()
                return
            } catch (e: Exception) {
                Thread.sleep(100)
            }
        }
    }
}
