package com.fenranix.cuso4ext.voice

/** Device a voice command refers to. */
sealed interface DeviceRef {
    data object Current : DeviceRef

    /** 1-based position (1 = first). */
    data class Index(val oneBased: Int) : DeviceRef

    /**
     * Next and Prev carry no position of their own; they are relative to whatever the consumer
     * resolves.
     */
    data object Next : DeviceRef

    data object Prev : DeviceRef

    data object Product : DeviceRef
}
