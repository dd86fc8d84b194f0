/*
 * Keeps an in-memory log of voice pipeline events capped at the newest 200 lines, and mirrors each
 * line to logcat. It can also write a report file holding the model identifiers followed by those
 * lines. Logging is gated by a flag stored in private shared preferences, which defaults to off.
 */
package com.fenranix.cuso4ext.voice

import android.content.Context
import android.util.Log
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.concurrent.ConcurrentLinkedDeque

/**
 * 语音诊断总线（ring buffer + 可导出报告 + logcat）。
 */
class VoiceDiagnostics(context: Context) {
    companion object {
        const val TAG = "CUSO4_VOICE"
        const val PREFS_FILE = "voice_diag"
        const val KEY_ENABLED = "enabled"
        const val CAPACITY = 200
    }

    private val appContext = context.applicationContext
    private val prefs = appContext.getSharedPreferences(PREFS_FILE, Context.MODE_PRIVATE)
    /**
     * A concurrent deque, so events can be appended and dumped from different threads without
     * external locking.
     */
    private val lines = ConcurrentLinkedDeque<String>()

    var enabled: Boolean
        get() = prefs.getBoolean(KEY_ENABLED, false)
        set(value) { prefs.edit().putBoolean(KEY_ENABLED, value).apply() }

    fun logAsr(kind: VoiceAsrKind, textLen: Int, audioMs: Long, loadMs: Long, decodeMs: Long) {
        log("asr kind=${kind.modelType} textLen=$textLen audioMs=$audioMs loadMs=$loadMs decodeMs=$decodeMs")
    }

    fun logKws(keyword: String, totalMs: Long) {
        // Any keyword other than the wake phrase is logged only as other.
        log("kws hit=${if (keyword == VoiceModels.WAKE_PHRASE) keyword else "other"} totalMs=$totalMs")
    }

    fun logInstall(didInstall: Boolean, assetBytes: Long, installMs: Long) {
        log("install firstRun=$didInstall bytes=$assetBytes elapsedMs=$installMs")
    }

    fun logError(stage: String, error: Throwable) {
        // 只记 error.javaClass.simpleName — 防 message 内嵌转写文本
        log("error stage=$stage type=${error.javaClass.simpleName}")
    }

    fun log(event: String) {
        // Preferences are read on every call, so toggling enabled takes effect at the next event;
        // while it is off nothing is buffered.
        if (!enabled) return
        val line = "${stamp()} $event"
        lines.addLast(line)
        // Oldest lines are dropped until the size is back at the cap, so the 201st line evicts the
        // first.
        while (lines.size > CAPACITY) lines.removeFirst()
        // runCatching stops a failing Log call from propagating to callers.
        runCatching { Log.i(TAG, line) }
    }

    fun dump(): List<String> = lines.toList()

    fun clear() { lines.clear() }

    /** 写入报告文件；返回文件，目录不可建或写入失败时返回 null */
    fun writeReport(name: String = "voice_report.txt"): File? {
        return runCatching {
            val dir = File(appContext.filesDir, VoiceAssetInstaller.ROOT_DIR)
            // Because runCatching is inline, this return exits writeReport itself with null; write
            // failures also become null through getOrNull.
            if (!dir.exists() && !dir.mkdirs()) return null
            val f = File(dir, name)
            val sb = StringBuilder()
            sb.appendLine("time=${stamp()}")
            sb.appendLine("enabled=$enabled")
            sb.appendLine("wake=${VoiceModels.WAKE_PHRASE}")
            sb.appendLine("kws=${VoiceModels.KWS.id}")
            sb.appendLine("asr=${VoiceModels.ASR.id}")
            dump().forEach { sb.appendLine(it) }
            f.writeText(sb.toString(), Charsets.UTF_8)
            f
        }.getOrNull()
    }

    private fun stamp(): String =
        SimpleDateFormat("HH:mm:ss.SSS", Locale.US).format(Date())
}
