/*
 * Sends glasses diagnostics to logcat at info level under one fixed tag.
 */
package com.fenranix.cuso4ext.glasses

import android.util.Log

/** Glasses diagnostics, written to logcat. */
class GlassesDiag {
    fun log(tag: String, message: String) {
        // runCatching swallows any exception from Log, so logging never throws to callers.
        runCatching { Log.i(TAG, "$tag $message") }
    }

    companion object {
        const val TAG = "CUSO4_GLASSES"
    }
}
