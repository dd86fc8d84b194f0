package com.fenranix.cuso4ext.glasses

/** Why an append was rejected. */
enum class GlassesAppendReject {
    /**
     * Every value means nothing was appended.
     */
    IMPORTED,
    OTHER_MATERIAL,
    FULL,
    IMAGE_FAILED,
}
