/*
 * Stand-in for the Linker app's host binder (another program), bound by ExtService for the
 * action com.velsario.cuso4_linker.action.EXT_HOST: it accepts an extension of protocol 1 that
 * answers ping() with 1.
 */
package com.velsario.cuso4_linker

import com.velsario.cuso4.contract.CommandResult
import com.velsario.cuso4.contract.IGlassesExt
import com.velsario.cuso4.contract.IGlassesExtCallback
import com.velsario.cuso4.contract.IGlassesHost
import com.velsario.cuso4.contract.IGlassesHostCallback
import com.velsario.cuso4.contract.ProtocolInfo

class LinkerHost : IGlassesHost.Stub() {
    override fun attach(info: ProtocolInfo?, ext: IGlassesExt?, callback: IGlassesHostCallback?) =
        CommandResult().apply { code = if (info?.protocolVersion == 1 && ext?.ping() == 1) 0 else 1 }

    override fun getExtCallback(): IGlassesExtCallback = object : IGlassesExtCallback.Stub() {}

    companion object {
        const val PACKAGE = "com.velsario.cuso4_linker"
        const val ACTION_EXT_HOST = "$PACKAGE.action.EXT_HOST"
    }
}
