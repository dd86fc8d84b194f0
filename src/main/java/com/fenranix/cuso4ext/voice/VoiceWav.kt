/*
 * Decodes 16-bit PCM WAV bytes into mono float samples and encodes mono float samples back into a
 * 44-byte-header WAV. read() walks the RIFF chunks, keeps the fmt fields and the data body, and
 * checks format, channel count, bit depth, rate and frame alignment before it converts any
 * samples. encodePcm16() writes a fixed header followed by little-endian samples. The two
 * directions share only the little-endian and ASCII helpers, and neither keeps state.
 */
package com.fenranix.cuso4ext.voice

import java.io.File

/**
 * 小型 WAV 读写：只支持 16-bit PCM，单声道或双声道。
 */
object VoiceWav {
    /**
     * samples are always mono after read() averages the channels, while channels still reports the
     * source file's channel count.
     */
    data class Pcm(
        val samples: FloatArray,
        val sampleRate: Int,
        val channels: Int,
    )

    /** 读取并解码 PCM WAV 为单声道 float 数组。 */
    fun read(file: File): Pcm = read(file.readBytes())

    fun read(bytes: ByteArray): Pcm {
        /**
         * 44 bytes is the size of the smallest header plus empty data chunk, so any shorter input
         * is rejected before the chunk walk.
         */
        require(bytes.size >= 44) { "wav too short" }
        require(ascii(bytes, 0, 4) == "RIFF") { "not RIFF" }
        require(ascii(bytes, 8, 4) == "WAVE") { "not WAVE" }
        /**
         * Chunks start after the 12-byte RIFF/size/WAVE preamble, and each has an 8-byte header
         * made of a 4-char tag and a little-endian size.
         */
        var pos = 12
        var audioFormat = 0
        var numChannels = 0
        var sampleRate = 0
        var bitsPerSample = 0
        var data: ByteArray? = null
        /**
         * The walk stops once fewer than 8 bytes remain, so a short tail is ignored. Unknown
         * chunks are skipped, and a later fmt or data chunk overwrites an earlier one.
         */
        while (pos + 8 <= bytes.size) {
            val tag = ascii(bytes, pos, 4)
            val size = le32(bytes, pos + 4)
            val body = pos + 8
            // le32 turns a size with the top bit set into a negative number, so this check rejects
            // that as well as any chunk running past the end.
            require(size >= 0 && body + size <= bytes.size) { "wav chunk '$tag' overruns file" }
            when (tag) {
                "fmt " -> {
                    require(size >= 16) { "fmt chunk too short" }
                    audioFormat = le16(bytes, body)
                    numChannels = le16(bytes, body + 2)
                    sampleRate = le32(bytes, body + 4)
                    bitsPerSample = le16(bytes, body + 14)
                }
                "data" -> data = bytes.copyOfRange(body, body + size)
            }
            // Chunks are padded to an even length: a 7-byte body puts the next chunk at body + 8.
            pos = body + size + (size and 1)
        }
        require(audioFormat == 1) { "unsupported wav format=$audioFormat (only PCM16)" }
        require(numChannels == 1 || numChannels == 2) { "unsupported channels=$numChannels" }
        require(bitsPerSample == 16) { "unsupported bitsPerSample=$bitsPerSample" }
        require(sampleRate > 0) { "invalid sampleRate" }
        val pcm = requireNotNull(data) { "no data chunk" }
        val bytesPerFrame = numChannels * 2
        require(pcm.size % bytesPerFrame == 0) { "data chunk is not frame aligned" }
        val frames = pcm.size / bytesPerFrame
        /**
         * Each frame averages its channels: stereo values 16384 and 0 give 8192, and 8192 / 32768
         * is 0.25.
         */
        val samples = FloatArray(frames) { frame ->
            // 双声道按帧取平均转单声道。
            var sum = 0
            repeat(numChannels) { ch ->
                sum += le16(pcm, frame * bytesPerFrame + ch * 2).toShort()
            }
            sum / numChannels / 32768f
        }
        return Pcm(samples = samples, sampleRate = sampleRate, channels = numChannels)
    }

    /**
     * The output is always mono 16-bit PCM, whatever the samples came from.
     */
    fun encodePcm16(samples: FloatArray, sampleRate: Int): ByteArray {
        val shorts = VoicePcm.floatsToShorts(samples)
        val dataBytes = shorts.size * 2
        val out = ByteArray(44 + dataBytes)
        writeAscii(out, 0, "RIFF")
        // The RIFF size field counts everything after its own 8 bytes: 36 header bytes plus the
        // data.
        writeLe32(out, 4, 36 + dataBytes)
        writeAscii(out, 8, "WAVE")
        writeAscii(out, 12, "fmt ")
        writeLe32(out, 16, 16)
        writeLe16(out, 20, 1) // PCM
        writeLe16(out, 22, 1) // mono
        writeLe32(out, 24, sampleRate)
        // The byte rate is sampleRate times the 2-byte block of one mono 16-bit frame, so 16000 Hz
        // gives 32000.
        writeLe32(out, 28, sampleRate * 2)
        writeLe16(out, 32, 2)
        writeLe16(out, 34, 16)
        writeAscii(out, 36, "data")
        writeLe32(out, 40, dataBytes)
        // Masking with 0xffff keeps the two's-complement low bits, so -1 is written as FF FF.
        shorts.forEachIndexed { i, value -> writeLe16(out, 44 + i * 2, value.toInt() and 0xffff) }
        return out
    }

    private fun ascii(bytes: ByteArray, offset: Int, size: Int): String =
        String(bytes, offset, size, Charsets.US_ASCII)

    private fun le16(bytes: ByteArray, offset: Int): Int =
        (bytes[offset].toInt() and 0xff) or ((bytes[offset + 1].toInt() and 0xff) shl 8)

    /**
     * A top byte of 0x80 or more makes the result negative, because it is shifted into the sign
     * bit.
     */
    private fun le32(bytes: ByteArray, offset: Int): Int =
        (bytes[offset].toInt() and 0xff) or
            ((bytes[offset + 1].toInt() and 0xff) shl 8) or
            ((bytes[offset + 2].toInt() and 0xff) shl 16) or
            ((bytes[offset + 3].toInt() and 0xff) shl 24)

    private fun writeAscii(bytes: ByteArray, offset: Int, text: String) {
        text.toByteArray(Charsets.US_ASCII).copyInto(bytes, offset)
    }

    private fun writeLe16(bytes: ByteArray, offset: Int, value: Int) {
        bytes[offset] = (value and 0xff).toByte()
        bytes[offset + 1] = ((value shr 8) and 0xff).toByte()
    }

    private fun writeLe32(bytes: ByteArray, offset: Int, value: Int) {
        bytes[offset] = (value and 0xff).toByte()
        bytes[offset + 1] = ((value shr 8) and 0xff).toByte()
        bytes[offset + 2] = ((value shr 16) and 0xff).toByte()
        bytes[offset + 3] = ((value shr 24) and 0xff).toByte()
    }
}
