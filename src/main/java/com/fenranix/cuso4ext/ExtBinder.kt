/*
 * ExtService returns this binder from onBind and also passes it to the host's attach call, so
 * local binders and the host both reach the same implementation, which acts on none of its
 * arguments.
 */
package com.fenranix.cuso4ext

import com.velsario.cuso4.contract.GlassesSettings
import com.velsario.cuso4.contract.IGlassesExt
import com.velsario.cuso4.contract.Notice
import com.velsario.cuso4.contract.SessionConfig
import com.velsario.cuso4.contract.TransferState

/** Extension binder handed to the host; every call is a no-op except [ping]. */
internal class ExtBinder : IGlassesExt.Stub() {
    /**
     * The constant 1 does not depend on any session or connection state.
     */
    override fun ping(): Int = 1
    override fun requestSleep() {}
    override fun applySettings(settings: GlassesSettings?) {}
    override fun showNotice(notice: Notice?) {}
    override fun startSession(config: SessionConfig?) {}
    override fun stopSession(reasonCode: Int) {}
    override fun notifyTransferState(state: TransferState?) {}
    override fun debugCommand(command: String?) {}
}
