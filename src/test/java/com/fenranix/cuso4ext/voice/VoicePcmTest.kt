/*
 * Checks VoicePcm conversions between little-endian bytes, 16-bit samples and floats. It also
 * checks VoiceChunker framing and VoiceWav reading and writing, including stereo, skipped chunks
 * and rejected headers.
 */
package com.fenranix.cuso4ext.voice

import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test

/** Jobs 13, 14 and 15. */
class VoicePcmTest {
    private val pcm = shortArrayOf(1000, -2, 300)

    @Test
    fun convertsBothWaysSaturating() {
        val bytes = VoicePcm.shortsLeToBytes(pcm)
        // Each sample becomes its low byte, then its high byte.
        assertArrayEquals(byteArrayOf(0xe8.toByte(), 3, 0xfe.toByte(), -1, 0x2c, 1), bytes)
        // With length 5, only two whole samples are read.
        assertArrayEquals(shortArrayOf(1000, -2), VoicePcm.bytesToShortsLe(bytes, 5))
        // Floats are the samples divided by 32768.
        assertArrayEquals(floatArrayOf(-1f, 0.5f), VoicePcm.shortsToFloats(shortArrayOf(-32768, 16384)), 0f)
        // Out-of-range floats saturate at the 16-bit limits.
        assertArrayEquals(shortArrayOf(32767, -32768, 16384), VoicePcm.floatsToShorts(floatArrayOf(2f, -2f, 0.5f)))
    }

    @Test
    fun chunksBytesIntoFramesCarryingAnOddByte() {
        val chunker = VoiceChunker(frameSamples = 2)
        val bytes = VoicePcm.shortsLeToBytes(pcm)
        // Three bytes give one sample plus a held odd byte, which is less than a two-sample frame.
        assertEquals(emptyList<FloatArray>(), chunker.accept(bytes.copyOfRange(0, 3)))
        val frames = chunker.accept(bytes.copyOfRange(3, 6), length = 5)
        assertArrayEquals(VoicePcm.shortsToFloats(shortArrayOf(1000, -2)), frames.single(), 0f)
        assertEquals(2L, chunker.droppedBytes)
        // Bytes 7 then 0 make sample 7, which completes the frame after 300.
        assertArrayEquals(VoicePcm.shortsToFloats(shortArrayOf(300, 7)), chunker.accept(byteArrayOf(7, 0)).single(), 0f)
    }

    @Test
    fun wavRoundTripsReadsStereoPastUnknownChunksAndRejectsBadFiles() {
        val samples = VoicePcm.shortsToFloats(pcm)
        val mono = VoiceWav.read(VoiceWav.encodePcm16(samples, 16000))
        assertArrayEquals(samples, mono.samples, 0f)
        assertEquals(16000, mono.sampleRate)

        // A stereo file with an odd-sized chunk, padded, before fmt.
        fun le(value: Int, size: Int) = ByteArray(size) { (value shr (8 * it)).toByte() }
        fun chunk(tag: String, body: ByteArray) = tag.toByteArray() + le(body.size, 4) + body + ByteArray(body.size % 2)
        // fmt fields in WAV order: PCM format 1, two channels, 8000 Hz, byte rate 32000, block
        // align 4 and 16 bits per sample.
        val fmt = le(1, 2) + le(2, 2) + le(8000, 4) + le(32000, 4) + le(4, 2) + le(16, 2)
        // The 3-byte LIST chunk is padded to even length, and the reader must skip it.
        val body = "WAVE".toByteArray() + chunk("LIST", byteArrayOf(1, 2, 3)) + chunk("fmt ", fmt) +
            chunk("data", VoicePcm.shortsLeToBytes(shortArrayOf(100, 300, -100, -300)))
        val read = VoiceWav.read("RIFF".toByteArray() + le(body.size, 4) + body)
        assertEquals(2, read.channels)
        // Channels are averaged: (100 + 300) / 2 = 200 and (-100 - 300) / 2 = -200.
        assertArrayEquals(VoicePcm.shortsToFloats(shortArrayOf(200, -200)), read.samples, 0f)

        val bad = VoiceWav.encodePcm16(samples, 16000)
        assertEquals("wav too short", assertThrows(IllegalArgumentException::class.java) { VoiceWav.read(ByteArray(10)) }.message)
        assertEquals("not RIFF", assertThrows(IllegalArgumentException::class.java) { VoiceWav.read(bad.copyOf().also { it[0] = 0 }) }.message)
        // Byte 34 is the low byte of bitsPerSample in the 44-byte header that encodePcm16 writes.
        assertEquals("unsupported bitsPerSample=8", assertThrows(IllegalArgumentException::class.java) { VoiceWav.read(bad.copyOf().also { it[34] = 8 }) }.message)
    }
}
