package com.fenranix.cuso4ext.voice

/**
 * 硫酸铜 · 语音流水线 (纯逻辑, 可单测)。
 *
 * KWS → (pre-roll 接续) → VAD → 命令送识别 → 超时 这条状态机。调用方只做
 * "录音 + 喂帧 + 执行事件"这一层薄壳。
 *
 * # 状态
 *
 * - IDLE：流水线没启动, 丢弃所有帧。
 * - [VoicePipelineState.LISTENING]：音频进 pre-roll 环形窗口, 由调用方跑 KWS。
 * - [VoicePipelineState.COMMAND]：[onKwsHit] 触发后进入。pre-roll 拼入,
 *   VAD 收录命令片段, 直到 [VadSignal.SPEECH_ENDED] 或 [commandTimeoutMs]
 *   内无新语音。正常结束时把命令 PCM 交给调用方识别 (CommandReady)。
 *
 * # pre-roll
 *
 * KWS 几乎总是在**唤醒词之后**才命中, 因此 pre-roll 不能用 KWS 命中时刻
 * 截取 — 否则唤醒词和指令会被切开。这里用一个最多 [preRollMs] 长的环形帧窗
 * （[preRollFrames] = preRollMs / frameMs, 至少 1 帧）,
 * 在 LISTENING 阶段持续滚动; 命中后把这窗口**先**拼进命令缓冲, 再继续写入
 * 之后进来的命令语音。这样 "唤醒词 + 指令" 在用户一口气说时也能完整抓住。
 *
 * # 超时
 *
 * 命令段超 [commandTimeoutMs] 没等来新语音就发 `CommandTimeout` 并丢弃
 * 该次命令, 回到 LISTENING。计时起点取命令开始时刻与最近一次语音时刻中较晚者;
 * VAD 判定正在说话时不计时。
 *
 * # 线程模型
 *
 * 不做并发保护 — [onTick] / [onAsrDone] 若被其它线程调用由调用方加锁。
 * 全部副作用经由 [VoiceEvent] 返回值交给调用方执行（保持 pure、可单测）。
 */
class VoicePipeline(
    /** 命中前回看的 pre-roll 窗口时长。默认 1s。 */
    private val preRollMs: Long = DEFAULT_PRE_ROLL_MS,
    /** 命令段内没有新语音的最大等待时长, 超过即丢弃。默认 10s。 */
    private val commandTimeoutMs: Long = DEFAULT_COMMAND_TIMEOUT_MS,
    /** 喂入帧时长, 同时传给 [VoiceVad]。 */
    private val frameMs: Long = VoiceVad.DEFAULT_FRAME_MS,
    /** 命令段的 VAD 判别器。 */
    private val vad: VoiceVad = VoiceVad(),
) {

    val state: VoicePipelineState get() = _state
    /**
     * Only the state is volatile, so other threads can read it. The buffers and timestamps have no
     * such guarantee.
     */
    @Volatile private var _state: VoicePipelineState = VoicePipelineState.IDLE

    /** LISTENING 阶段滚动保存的 pre-roll 帧。 */
    private val preRoll: ArrayDeque<FloatArray> = ArrayDeque()
    /** 命令段已收录的帧, 命中时把 preRoll 一次性推入这里, 然后继续追加命令语音。 */
    private var commandFrames: MutableList<FloatArray> = mutableListOf()
    /** 命令段开始时刻。 */
    private var commandStartMs: Long = 0L
    /** 最近一次检测到语音的时刻。 */
    private var lastSpeechMs: Long = 0L

    /**
     * Integer division truncates, so 1000/100 gives 10 frames and 250/100 gives 2 frames (200 ms).
     * A preRollMs below frameMs gives 0, which is raised to 1.
     */
    private val preRollFrames: Int = (preRollMs / frameMs).toInt().coerceAtLeast(1)

    /** 累计进入命令段次数 / 超时次数, 不参与逻辑。 */
    var commandEntries: Int = 0
        private set
    var timeouts: Int = 0
        private set
    /** 当前命令缓冲中的采样数。 */
    val bufferedSamples: Int get() = commandFrames.sumOf { it.size }

    /** 录音开始。清空所有上一次会话的残留缓冲。 */
    fun onSessionStart() {
        resetAll()
        _state = VoicePipelineState.LISTENING
    }

    /** 录音整体停止。回到 IDLE; 缓冲一律丢弃。 */
    fun onSessionStop() {
        resetAll()
        _state = VoicePipelineState.IDLE
    }

    /**
     * 喂一帧 PCM 并跑状态机。返回这一帧产生的零个或多个事件。
     *
     * 这一帧在 LISTENING 时被加入 pre-roll; 在 COMMAND 时被加入命令缓冲并驱
     * 动 VAD; 在 IDLE 时丢弃。
     */
    fun onAudioFrame(frame: FloatArray, nowMs: Long): VoiceFramePlan {
        // Empty frames are ignored in every state and do not run the timeout check.
        if (frame.isEmpty()) return VoiceFramePlan()
        when (_state) {
            VoicePipelineState.IDLE -> return VoiceFramePlan()
            VoicePipelineState.LISTENING -> {
                preRoll.addLast(frame)
                // Frames are kept by reference. If the caller refills the same array, the buffered
                // audio changes too.
                while (preRoll.size > preRollFrames) preRoll.removeFirst()
                // KWS 由调用方运行, 命中后调用 onKwsHit。
                return VoiceFramePlan(shouldRunKws = true)
            }
            VoicePipelineState.COMMAND -> {
                val events = mutableListOf<VoiceEvent>()
                // The frame is stored before VAD runs, so the frame that ends speech is still part
                // of the PCM.
                commandFrames.add(frame)
                val e = vad.accept(frame, frameMs)
                when (e.signal) {
                    VadSignal.SPEECH_STARTED -> {
                        lastSpeechMs = nowMs
                        events.add(VoiceEvent.SpeechStarted)
                    }
                    VadSignal.SPEECH_ENDED -> {
                        lastSpeechMs = nowMs
                        // A missing end reason counts as SILENCE.
                        val reason = e.reason ?: VadEndReason.SILENCE
                        events.add(endCommand(reason))
                        // This returns before the timeout check, because endCommand has already
                        // moved to LISTENING.
                        return VoiceFramePlan(shouldRunKws = false, events = events)
                    }
                    VadSignal.NONE -> if (e.speech) lastSpeechMs = nowMs
                }
                // The timeout is checked on every frame, so it can fire without onTick.
                if (isCommandTimedOut(nowMs)) {
                    events.add(timeout())
                    return VoiceFramePlan(shouldRunKws = false, events = events)
                }
                return VoiceFramePlan(shouldRunKws = false, events = events)
            }
        }
    }

    /**
     * KWS 命中回调。把环形窗口拼入命令缓冲, 切到 COMMAND。无窗口也可命中
     * (首帧已命中), 命令段会从命令语音自身开头开始。
     */
    fun onKwsHit(nowMs: Long): List<VoiceEvent> {
        // A hit during COMMAND is ignored and does not restart the timeout or the buffer.
        if (_state != VoicePipelineState.LISTENING) return emptyList()
        _state = VoicePipelineState.COMMAND
        commandEntries++
        vad.reset()
        // 把 preRoll 当起点插入缓冲, 清空 preRoll 后下次 LISTENING 再照常填帧。
        commandFrames = ArrayList(preRoll.size)
        // This is a fresh list, so earlier command frames are dropped.
        preRoll.forEach { commandFrames.add(it) }
        preRoll.clear()
        commandStartMs = nowMs
        // The timeout is counted from the hit until VAD reports speech.
        lastSpeechMs = nowMs
        return listOf(VoiceEvent.Wake)
    }

    /**
     * 周期轮询：命令段超时检查。[vad] 正在说话时不计时。
     * 仅在 COMMAND 时有效, 不必等帧。
     */
    fun onTick(nowMs: Long): List<VoiceEvent> {
        if (_state != VoicePipelineState.COMMAND) return emptyList()
        if (!isCommandTimedOut(nowMs)) return emptyList()
        return listOf(timeout())
    }

    /**
     * ASR 完成后调一次, 用作兜底清理。
     * COMMAND 时先结束命令段; 任何状态下都重置 VAD 并把命令起点设为 [nowMs]。
     */
    fun onAsrDone(nowMs: Long) {
        // The endCommand result is discarded here, so any buffered command audio is dropped
        // without an event.
        if (_state == VoicePipelineState.COMMAND) {
            // 正常情况下 CommandReady 已把流水线推回 LISTENING; 这里只兜底结束命令段。
            endCommand(VadEndReason.SILENCE)
        }
        vad.reset()
        commandStartMs = nowMs
    }

    // ── 内部：命令生命周期 ────────────────────────────────────────────────

    /** 距命令开始或最近一次语音（取较晚者）是否已超过 [commandTimeoutMs]。 */
    private fun isCommandTimedOut(nowMs: Long): Boolean {
        // While VAD reports speaking, no timeout fires, however long it lasts.
        if (vad.speaking) return false  // 正在说话, 还不该计时
        // Example: start 5000, last speech 7000, timeout 10000 means it fires at nowMs >= 17000.
        return nowMs - (if (lastSpeechMs > commandStartMs) lastSpeechMs else commandStartMs) >=
            commandTimeoutMs
    }

    private fun timeout(): VoiceEvent {
        timeouts++
        commandFrames.clear()
        vad.reset()
        _state = VoicePipelineState.LISTENING
        return VoiceEvent.CommandTimeout
    }

    /**
     * 命令段结束（被 VAD 判掉）。返回 [VoiceEvent.CommandReady], 由调用方
     * 拿到 PCM 走识别。
     *
     * 语音过短（[VoiceVad.speechMs] < [VoiceVad.minSpeechMs]）或缓冲为空时返回
     * [VoiceEvent.NoiseDiscarded], 噪声不送进识别。两种情况都回到 LISTENING。
     */
    private fun endCommand(reason: VadEndReason): VoiceEvent {
        // Read before the reset below so it covers this segment.
        val totalSpeechMs = vad.speechMs
        val pcm = concat(commandFrames)
        commandFrames.clear()
        vad.reset()
        _state = VoicePipelineState.LISTENING
        // Pre-roll frames add to the PCM but not to the VAD speech time, so only the speech time
        // decides whether audio counts as noise.
        if (totalSpeechMs < vad.minSpeechMs || pcm.isEmpty()) {
            return VoiceEvent.NoiseDiscarded
        }
        return VoiceEvent.CommandReady(pcm, reason)
    }

    private fun concat(frames: List<FloatArray>): FloatArray {
        val total = frames.sumOf { it.size }
        // Returns a new empty array when there are no samples.
        if (total == 0) return FloatArray(0)
        val out = FloatArray(total)
        var pos = 0
        for (f in frames) {
            f.copyInto(out, pos)
            pos += f.size
        }
        return out
    }

    private fun resetAll() {
        preRoll.clear()
        commandFrames = mutableListOf()
        vad.reset()
        // Zero is safe here because onKwsHit sets both values before any timeout check reads them.
        commandStartMs = 0
        lastSpeechMs = 0
    }

    companion object {
        /** 默认 pre-roll 1 s。 */
        const val DEFAULT_PRE_ROLL_MS = 1000L
        /** 默认命令等待 10 s。 */
        const val DEFAULT_COMMAND_TIMEOUT_MS = 10_000L
    }
}
