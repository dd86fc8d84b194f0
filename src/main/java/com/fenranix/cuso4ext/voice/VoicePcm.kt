package com.fenranix.cuso4ext.voice

/** Чистые преобразования PCM-форматов (без Android-зависимостей). */
object VoicePcm {

    /**
     * This maps -32768 to exactly -1.0 and 32767 to just under 1.0.
     */
    private const val SHORT_SCALE = 32768f

    /** 16-битный PCM → float. */
    fun shortsToFloats(samples: ShortArray): FloatArray =
        FloatArray(samples.size) { samples[it] / SHORT_SCALE }

    /** 16-битный PCM (little-endian) → массив short, без окна/перекрытия. */
    fun bytesToShortsLe(bytes: ByteArray, length: Int = bytes.size): ShortArray {
        // An odd trailing byte is dropped and a negative length gives an empty array. For example,
        // length 5 yields 2 samples.
        val n = length.coerceAtMost(bytes.size).coerceAtLeast(0) / 2
        return ShortArray(n) { i ->
            val lo = bytes[2 * i].toInt() and 0xFF
            // The sign bits of hi fall outside 16 bits and are cut off by toShort().
            val hi = bytes[2 * i + 1].toInt()
            ((hi shl 8) or lo).toShort()
        }
    }

    /** float (диапазон -1..1) → 16-битный PCM, с насыщением вместо переполнения. */
    fun floatsToShorts(samples: FloatArray): ShortArray =
        ShortArray(samples.size) { i ->
            val v = (samples[i] * SHORT_SCALE).toInt()
            // 1.0f scales to 32768, which is past Short.MAX_VALUE, so it clamps to 32767.
            when {
                v > Short.MAX_VALUE -> Short.MAX_VALUE
                v < Short.MIN_VALUE -> Short.MIN_VALUE
                else -> v.toShort()
            }
        }

    /** short[] → байты 16-битного PCM, little-endian (обратное к [bytesToShortsLe]). */
    fun shortsLeToBytes(samples: ShortArray): ByteArray {
        val out = ByteArray(samples.size * 2)
        for (i in samples.indices) {
            val s = samples[i].toInt()
            out[2 * i] = (s and 0xFF).toByte()
            out[2 * i + 1] = ((s shr 8) and 0xFF).toByte()
        }
        return out
    }
}
