package com.fenranix.cuso4ext

import android.app.Activity
import android.content.Intent
import android.os.Bundle

/**
 * No-UI gateway: starts the ext service in the foreground and finishes immediately.
 */
class ExtGatewayActivity : Activity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // runCatching keeps a refused foreground start from crashing this activity, which finishes
        // either way.
        runCatching { startForegroundService(Intent(this, ExtService::class.java)) }
        finish()
    }
}
