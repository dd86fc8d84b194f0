/*
 * Runs ExtService under Robolectric against a host binder registered for the host action. It reads
 * the service's state from the single notification's text and from its ExtService log. The main
 * looper is driven by hand, so each test chooses when the bind, the attach and any scheduled
 * rebind happen. The tests cover start-up, failed attaches, bind retries and their delays, a
 * rebind dropped by destroy, and the binder handed to the host.
 */
package com.fenranix.cuso4ext

import android.app.Notification
import android.app.NotificationManager
import android.content.ComponentName
import android.content.Intent
import android.os.IBinder
import android.os.Looper
import android.os.SystemClock
import com.velsario.cuso4.contract.CommandResult
import com.velsario.cuso4.contract.IGlassesExt
import com.velsario.cuso4.contract.IGlassesExtCallback
import com.velsario.cuso4.contract.IGlassesHost
import com.velsario.cuso4.contract.IGlassesHostCallback
import com.velsario.cuso4.contract.ProtocolInfo
import com.velsario.cuso4_linker.LinkerHost
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import java.time.Duration

/** Jobs 1 and 2; [start] is the README's start: the app launched in its host, printed. */
@RunWith(RobolectricTestRunner::class)
class ExtServiceTest {
    private val app = RuntimeEnvironment.getApplication()
    private val looper get() = shadowOf(Looper.getMainLooper())
    private val hostName = ComponentName(LinkerHost.PACKAGE, LinkerHost::class.java.name)

    // As on Android, unbinding does not call onServiceDisconnected.
    @Before
    fun unbindLikeAndroid() = shadowOf(app).setUnbindServiceCallsOnServiceDisconnected(false)

    /**
     * Any bindService for the host action in the linker package connects to hostName with the
     * given binder.
     */
    private fun bindHost(binder: IBinder) = shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
        Intent(LinkerHost.ACTION_EXT_HOST).setPackage(LinkerHost.PACKAGE), hostName, binder,
    )

    /**
     * Fails unless exactly one notification is posted, then reads its EXTRA_TEXT.
     */
    private fun notificationText() = shadowOf(app.getSystemService(NotificationManager::class.java))
        .allNotifications.single().extras.getCharSequence(Notification.EXTRA_TEXT).toString()

    /**
     * Creates and starts the service but leaves the main looper unrun.
     */
    private fun startService() =
        Robolectric.buildService(ExtService::class.java, Intent(app, ExtService::class.java)).create().startCommand(0, 1)

    @Test
    fun start() {
        bindHost(LinkerHost())
        val gateway = Robolectric.buildActivity(ExtGatewayActivity::class.java).setup().get()
        println("launcher: ExtGatewayActivity finished=${gateway.isFinishing}")
        val started = shadowOf(app).nextStartedService
        println("system: start ${started.component?.className}")
        // As the system does: create, then onStartCommand, with the main looper not yet run.
        val service = Robolectric.buildService(ExtService::class.java, started).create()
        service.get().onStartCommand(started, 0, 1)
        println("notification: ${notificationText()}")
        // Still starting, because the host connection is delivered only when the looper runs.
        assertEquals("starting", notificationText())
        looper.idle()
        // The newest line the service logged, which must report the attach result.
        val attach = ShadowLog.getLogsForTag("ExtService").last().msg
        println("notification: ${notificationText()}")
        println("host: $attach")
        assertTrue(gateway.isFinishing)
        assertEquals(ExtService::class.java.name, started.component?.className)
        assertEquals("connected", notificationText())
        assertEquals("attach code=0", attach)

        // A dropped host shows "reconnecting" and is bound again a second later.
        val connection = shadowOf(app).boundServiceConnections.single()
        // Simulates the host dropping its connection.
        connection.onServiceDisconnected(hostName)
        assertEquals("reconnecting", notificationText())
        // At 999 ms the rebind has not fired. One more millisecond reaches the one-second delay,
        // and the idle then delivers the new connection.
        looper.idleFor(Duration.ofMillis(999))
        assertEquals("reconnecting", notificationText())
        looper.idleFor(Duration.ofMillis(1))
        looper.idle()
        assertEquals("connected", notificationText())
        // The same connection object is bound again, not a second one added.
        assertEquals(listOf(connection), shadowOf(app).boundServiceConnections)

        // Destroy unbinds, and a connected service is not stopping itself.
        service.destroy()
        assertTrue(shadowOf(app).boundServiceConnections.isEmpty())
        assertFalse(shadowOf(service.get()).isStoppedBySelf)
    }

    @Test
    fun anAttachOtherThanCodeZeroStopsTheService() {
        // Three failing answers: a non-zero code, a null result and a thrown exception. Each one
        // must make the service stop itself.
        for (answer in listOf<() -> CommandResult?>({ CommandResult().apply { code = 3 } }, { null }, { error("host died") })) {
            bindHost(object : IGlassesHost.Stub() {
                override fun attach(info: ProtocolInfo?, ext: IGlassesExt?, callback: IGlassesHostCallback?) = answer()
                override fun getExtCallback(): IGlassesExtCallback? = null
            })
            val service = startService()
            looper.idle()
            assertTrue(shadowOf(service.get()).isStoppedBySelf)
            // The notification never moves past starting when attach fails.
            assertEquals("starting", notificationText())
            // Destroyed each round, so the next answer starts with a new service.
            service.destroy()
        }
    }

    @Test
    fun anUnboundHostIsRetriedAfterOneTwoFourAndEightSecondsSixTimes() {
        // Every bind of the host action now fails.
        shadowOf(app).declareActionUnbindable(LinkerHost.ACTION_EXT_HOST)
        val service = startService()
        val delays = mutableListOf<Long>()
        // Runs scheduled tasks one by one until none remain, recording each delay from the current
        // uptime. The result shows the delay doubling up to 8 s and no attempt after the sixth.
        while (looper.nextScheduledTaskTime != Duration.ZERO) {
            delays += looper.nextScheduledTaskTime.toMillis() - SystemClock.uptimeMillis()
            looper.runOneTask()
        }
        assertEquals(listOf(1000L, 2000L, 4000L, 8000L, 8000L, 8000L), delays)
        service.destroy()
    }

    @Test
    fun destroyDropsThePendingRebind() {
        bindHost(LinkerHost())
        val service = startService()
        looper.idle()
        shadowOf(app).boundServiceConnections.single().onServiceDisconnected(hostName)
        // Destroy comes while the one-second rebind is pending; idling a full minute then shows
        // that no connection is made.
        service.destroy()
        looper.idleFor(Duration.ofSeconds(60))
        assertTrue(shadowOf(app).boundServiceConnections.isEmpty())
    }

    @Test
    fun clientsGetTheBinderThatAttachSendsAndItsCallsAcceptNull() {
        var sent: IGlassesExt? = null
        bindHost(object : IGlassesHost.Stub() {
            // Keeps the binder it receives and calls every host callback with null; none of these
            // calls may throw.
            override fun attach(info: ProtocolInfo?, ext: IGlassesExt?, callback: IGlassesHostCallback?): CommandResult {
                sent = ext
                callback!!.apply { onCommandResult(null); onDeviceFactsChanged(null); onTransferStateChanged(null); onNotice(null) }
                return CommandResult()
            }
            override fun getExtCallback(): IGlassesExtCallback? = null
        })
        val service = startService()
        looper.idle()
        // The client binder from onBind must be the very object passed to attach.
        val ext = IGlassesExt.Stub.asInterface(service.get().onBind(null))
        assertTrue(ext === sent)
        assertEquals(1, ext.ping())
        // Each call with null or zero arguments returns, and the service stays connected.
        ext.apply {
            requestSleep(); applySettings(null); showNotice(null); startSession(null)
            stopSession(0); notifyTransferState(null); debugCommand(null)
        }
        assertEquals("connected", notificationText())
    }
}
