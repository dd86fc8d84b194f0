/*
 * Routes each recognized utterance either to a pending confirmation or to the parser, then runs
 * the plan's steps one at a time through the host and reports through the reply callback. State
 * kept across calls is the plan awaiting confirmation, its deadline, and a busy flag held from
 * execution start until the host reports the final result; onTick lets a silent timeout cancel the
 * pending plan.
 */
package com.fenranix.cuso4ext.voice

/**
 * 语音命令中枢。
 *
 * 流程：[onCommand] → NLU 解析 → VoicePlan → 需确认则 pending 确认（CONFIRM_TIMEOUT_MS）
 *  - 确认/取消语由 [VoiceConfirmation] 判定
 *  - 超时 → 取消（安全默认）
 */
class VoiceCommandCenter(
    private val host: VoiceCommandHost,
    private val parser: VoiceIntentParser = VoiceIntentParser(),
    private val now: () -> Long = System::currentTimeMillis,
    private val confirmTimeoutMs: Long = CONFIRM_TIMEOUT_MS,
) {
    private var pending: VoicePlan? = null
    private var pendingDeadlineMs: Long = 0L
    private var executing: Boolean = false
    var lastPlanId: String? = null
        private set

    fun hasPendingConfirmation(): Boolean = pending != null
    fun pendingDeadlineMs(): Long = if (pending != null) pendingDeadlineMs else 0L

    fun reset() {
        pending = null
        pendingDeadlineMs = 0L
        executing = false
        lastPlanId = null
    }

    /** 输入一句 ASR 文本，统一处理 */
    fun onCommand(text: String, onReply: (VoiceReply) -> Unit) {
        // While a plan is running, every new utterance is rejected as busy rather than queued, so
        // confirmation state cannot change mid-execution.
        if (executing) {
            onReply(VoiceReply.Done(VoiceActionResult(false, VoicePrompt.FAIL_BUSY)))
            return
        }
        // 先处理 pending 确认态
        val p = pending
        if (p != null) {
            // Expiry is checked before the words, so a confirm word spoken after the deadline
            // still cancels; for example, with the default 10000 ms timeout, a reply 10001 ms
            // later cancels.
            if (now() >= pendingDeadlineMs) { clearPending(); onReply(VoiceReply.Cancelled()); return }
            else if (VoiceConfirmation.isCancel(text)) { clearPending(); onReply(VoiceReply.Cancelled()); return }
            else if (VoiceConfirmation.isConfirm(text)) { clearPending(); execute(p, onReply); return }
            else { clearPending() } // 既非确认也非取消：放弃待确认，按新命令解析
        }
        // 解析
        when (val r = parser.parse(text)) {
            is VoiceParseResult.Clarify -> { onReply(VoiceReply.Ask(r.prompt)); return }
            is VoiceParseResult.Ok -> {
                val plan = VoicePlanBuilder.build(r.command)
                // A bare confirm or cancel with nothing pending is answered without building or
                // running anything.
                if (plan.command.intent == VoiceIntent.CONFIRM) { onReply(VoiceReply.Ask(VoicePrompt.ASK_AGAIN)); return }
                if (plan.command.intent == VoiceIntent.CANCEL) { onReply(VoiceReply.Cancelled()); return }
                if (plan.needsConfirmation) {
                    pending = plan
                    // The deadline is an absolute time from the injected clock, and both onTick
                    // and the next onCommand compare against it.
                    pendingDeadlineMs = now() + confirmTimeoutMs
                    lastPlanId = plan.command.id()
                    onReply(VoiceReply.Confirm(VoicePrompt.CONFIRM_SEND, pendingDeadlineMs))
                } else {
                    execute(plan, onReply)
                }
            }
        }
    }

    /** 外部每 tick 调；判断 pending 是否超时 */
    fun onTick(nowMs: Long = now()): VoiceReply? {
        if (pending == null) return null
        if (nowMs >= pendingDeadlineMs) {
            clearPending()
            return VoiceReply.Cancelled()
        }
        return null
    }

    private fun clearPending() { pending = null; pendingDeadlineMs = 0L }

    private fun execute(plan: VoicePlan, onReply: (VoiceReply) -> Unit) {
        executing = true
        lastPlanId = plan.command.id()
        // Busy is cleared only inside the host's final callback, so a host that completes
        // asynchronously keeps the center busy until then.
        runStep(plan, 0) { result ->
            executing = false
            onReply(VoiceReply.Done(result))
        }
    }

    /**
     * Steps chain recursively through host callbacks: the first failed result ends the run and is
     * reported as it is, otherwise the last step's result is reported.
     */
    private fun runStep(plan: VoicePlan, idx: Int, onDone: (VoiceActionResult) -> Unit) {
        if (idx >= plan.steps.size) { onDone(VoiceActionResult(true, VoicePrompt.FAIL_GENERIC)); return }
        host.execute(plan.steps[idx]) { res ->
            if (!res.success) onDone(res)
            else if (idx == plan.steps.lastIndex) onDone(res)
            else runStep(plan, idx + 1, onDone)
        }
    }

    companion object {
        const val CONFIRM_TIMEOUT_MS = 10_000L
    }
}
