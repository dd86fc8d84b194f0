/*
 * ExtService creates one instance and passes it to the host in attach; every host notification it
 * receives, null arguments included, is dropped.
 */
package com.fenranix.cuso4ext

import com.velsario.cuso4.contract.CommandResult
import com.velsario.cuso4.contract.DeviceFacts
import com.velsario.cuso4.contract.IGlassesHostCallback
import com.velsario.cuso4.contract.Notice
import com.velsario.cuso4.contract.TransferState

/** Callbacks from the host; all ignored. */
internal class ExtHostCallback : IGlassesHostCallback.Stub() {
    override fun onCommandResult(result: CommandResult?) {}
    override fun onDeviceFactsChanged(facts: DeviceFacts?) {}
    override fun onTransferStateChanged(state: TransferState?) {}
    override fun onNotice(notice: Notice?) {}
}
