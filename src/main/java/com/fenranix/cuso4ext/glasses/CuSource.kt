package com.fenranix.cuso4ext.glasses

/** Where a [CuRef] came from. */
enum class CuSource { GLASSES_SINGLE, PHONE_QUEUE, FALLBACK_SCAN }
