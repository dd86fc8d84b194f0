/*
 * Runs a foreground service that binds to the host package's EXT_HOST action and attaches this
 * app's binder and callback to it. onStartCommand posts the foreground notification and calls
 * bindHost. onServiceConnected then runs attach and either keeps the host's ext callback or stops
 * the service. On disconnect the binding is released, and scheduleRebind posts bindHost after a
 * growing delay; retry counts attempts until a connection resets it. All this state is touched on
 * the main thread, since connection callbacks and the handler both run on the main looper.
 */
package com.fenranix.cuso4ext

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.util.Log
import com.velsario.cuso4.contract.IGlassesExtCallback
import com.velsario.cuso4.contract.IGlassesHost
import com.velsario.cuso4.contract.ProtocolInfo

/**
 * Binds Linker's IGlassesHost, attaches this app's IGlassesExt, and re-binds with
 * capped exponential backoff if the bind drops.
 */
class ExtService : Service() {

    private val handler = Handler(Looper.getMainLooper())
    private var host: IGlassesHost? = null
    private var extCallback: IGlassesExtCallback? = null
    private var bound = false
    private var retry = 0

    private val extBinder = ExtBinder()
    private val hostCallback = ExtHostCallback()

    private val connection = object : ServiceConnection {
        override fun onServiceConnected(name: ComponentName?, service: IBinder?) {
            // A null or non-host binder ends here with no attach and no rebind scheduled, and the
            // binding stays in place.
            val h = IGlassesHost.Stub.asInterface(service) ?: return
            host = h
            // Any successful connect restarts the backoff at the base delay.
            retry = 0
            val result = runCatching { h.attach(extProtocolInfo(), extBinder, hostCallback) }.getOrNull()
            Log.d(TAG, "attach code=${result?.code}")
            // Only code 0 counts as accepted; a thrown attach gives null and, like any other code,
            // stops the service.
            if (result != null && result.code == 0) {
                extCallback = runCatching { h.extCallback }.getOrNull()
                updateNotification("connected")
            } else {
                stopSelf()
            }
        }
        override fun onServiceDisconnected(name: ComponentName?) {
            host = null
            extCallback = null
            // The dropped binding is let go, so the scheduled rebind binds anew.
            runCatching { unbindService(this) }
            // bound must be false before scheduleRebind, or bindHost would return at its first
            // check.
            bound = false
            updateNotification("reconnecting")
            scheduleRebind()
        }
    }

    override fun onCreate() {
        super.onCreate()
        createChannel()
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        startForeground(NOTIFICATION_ID, buildNotification("starting"))
        bindHost()
        // START_STICKY asks the system to recreate a killed service, and the next onStartCommand
        // then binds again.
        return START_STICKY
    }

    override fun onBind(intent: Intent?): IBinder = extBinder

    override fun onDestroy() {
        // Pending rebinds are cleared first so none can run bindHost after destroy.
        handler.removeCallbacksAndMessages(null)
        runCatching { if (bound) unbindService(connection) }
        bound = false
        super.onDestroy()
    }

    private fun bindHost() {
        // Guards against a second bind while one is live or pending.
        if (bound) return
        val intent = Intent("com.velsario.cuso4_linker.action.EXT_HOST").setPackage("com.velsario.cuso4_linker")
        bound = runCatching {
            bindService(intent, connection, Context.BIND_AUTO_CREATE or Context.BIND_IMPORTANT)
        }.getOrDefault(false)
        // bindService returning false and bindService throwing both count as failure and go to the
        // backoff.
        if (!bound) scheduleRebind()
    }

    private fun scheduleRebind() {
        // After MAX_RETRY scheduled attempts without a connection, retrying stops and the service
        // stays in the foreground, unbound.
        if (retry >= MAX_RETRY) return
        // retry 0, 1, 2, 3 gives 1000, 2000, 4000, 8000 ms; from 4 the shift stays at 3, so
        // retries 4 and 5 also wait 8000 ms, below RETRY_MAX_MS.
        val delay = minOf(RETRY_MAX_MS, RETRY_BASE_MS shl retry.coerceAtMost(3))
        retry++
        handler.postDelayed({ bindHost() }, delay)
    }

    /**
     * Sent to the host in attach; the numeric fields go out as written here.
     */
    private fun extProtocolInfo() = ProtocolInfo().apply {
        protocolVersion = 1
        role = 2
        versionCode = 4
        versionName = "1.1.2"
        packageName = this@ExtService.packageName
        minPeerVersionCode = 0
        maxPeerVersionCode = 0
        caps = 19
    }

    private fun createChannel() {
        getSystemService(NotificationManager::class.java).createNotificationChannel(
            NotificationChannel(CHANNEL_ID, "Glasses extension", NotificationManager.IMPORTANCE_LOW)
        )
    }

    private fun buildNotification(state: String): Notification {
        // If no launch intent exists for the host package, a bare ACTION_MAIN intent is used so
        // the notification still has a content intent.
        val uiIntent = packageManager.getLaunchIntentForPackage("com.velsario.cuso4_linker")
            ?: Intent(Intent.ACTION_MAIN)
        // Request code 0 with FLAG_UPDATE_CURRENT makes each rebuilt notification reuse one
        // PendingIntent and refresh its intent.
        val pi = PendingIntent.getActivity(
            this, 0, uiIntent, PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        )
        return Notification.Builder(this, CHANNEL_ID)
            .setSmallIcon(android.R.drawable.stat_sys_data_bluetooth)
            .setContentTitle("Glasses extension")
            .setContentText(state)
            .setContentIntent(pi)
            .setOngoing(true)
            .build()
    }

    private fun updateNotification(state: String) {
        // Failures while posting are swallowed so a status update never throws out of a connection
        // callback.
        runCatching {
            getSystemService(NotificationManager::class.java).notify(NOTIFICATION_ID, buildNotification(state))
        }
    }

    private companion object {
        const val TAG = "ExtService"
        const val CHANNEL_ID = "glasses_ext"
        const val NOTIFICATION_ID = 17752
        const val MAX_RETRY = 6
        const val RETRY_BASE_MS = 1_000L
        const val RETRY_MAX_MS = 15_000L
    }
}
