package com.fenranix.cuso4ext.glasses

import java.io.File

/** A CU reference [file], where it came from and when it was last updated. */
data class CuRef(
    val file: File,
    val source: CuSource,
    val updatedAtMs: Long,
) {
    /**
     * Read from disk on each access; 0 when the file does not exist.
     */
    val sizeBytes: Long get() = file.length()
}
