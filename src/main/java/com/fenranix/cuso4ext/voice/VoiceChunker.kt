/*
 * Turns a stream of PCM16 byte chunks into float frames of frameSamples each, keeping state
 * between accept calls. An odd trailing byte waits in carryByte for the next chunk. Samples
 * collect in a reused buffer, and each full buffer is emitted through VoicePcm.shortsToFloats.
 * Leftover samples stay buffered until reset.
 */
package com.fenranix.cuso4ext.voice

/**
 * Converts arbitrary-length little-endian PCM16 byte chunks to fixed float frames.
 */
class VoiceChunker(private val frameSamples: Int = VoiceModels.RECOMMENDED_CHUNK_SAMPLES) {
    init {
        require(frameSamples > 0) { "frameSamples must be > 0" }
    }

    private val buffer = ShortArray(frameSamples)
    private var filled = 0
    /**
     * -1 means no byte is pending; otherwise it holds the low byte of a sample split across two
     * calls.
     */
    private var carryByte = -1

    @Volatile
    var frames: Long = 0
        private set
    var droppedBytes: Long = 0
        private set

    fun reset() {
        filled = 0
        carryByte = -1
        frames = 0
        droppedBytes = 0
    }

    fun accept(bytes: ByteArray, length: Int = bytes.size): List<FloatArray> {
        var index = 0
        val validBytes = length.coerceAtMost(bytes.size).coerceAtLeast(0)
        if (length > bytes.size) droppedBytes += length - bytes.size
        if (validBytes == 0) return emptyList()

        val out = ArrayList<FloatArray>(validBytes / (frameSamples * 2) + 1)
        if (carryByte >= 0) {
            val low = carryByte
            val high = bytes[0].toInt() and 0xff
            carryByte = -1
            index = 1
            // Example: a chunk ending in 0x34 followed by one starting with 0x12 yields sample
            // 0x1234, and scanning resumes at index 1.
            push(((high shl 8) or low).toShort(), out)
        }
        while (index + 1 < validBytes) {
            val low = bytes[index].toInt() and 0xff
            val high = bytes[index + 1].toInt() and 0xff
            push(((high shl 8) or low).toShort(), out)
            index += 2
        }
        if (index < validBytes) carryByte = bytes[index].toInt() and 0xff
        return out
    }

    private fun push(sample: Short, out: MutableList<FloatArray>) {
        buffer[filled++] = sample
        if (filled < frameSamples) return
        out.add(VoicePcm.shortsToFloats(buffer))
        filled = 0
        frames++
    }
}
