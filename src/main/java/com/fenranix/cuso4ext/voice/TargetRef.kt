/*
 * Sealed choice between two targets: Cuso4Device or Phone.
 */
package com.fenranix.cuso4ext.voice

sealed interface TargetRef {
    data object Cuso4Device : TargetRef

    data object Phone : TargetRef
}
