package com.fenranix.cuso4ext.glasses

import com.qualerix.cxr.session.CxrSession

/** Audio streaming and brightness over a glasses session. */
interface GlassesSessionIo {
    fun attach(session: CxrSession)
    fun detach()
    fun startAudio(onPcm: (ByteArray) -> Unit): Boolean
    fun stopAudio()
    fun setBrightness(level: Int): Boolean
}
