/*
 * Splits a string into user-perceived characters by walking it one code point at a time. For each
 * code point it decides, from the code point before it, whether that code point continues the
 * current cluster. split keeps two pieces of state between steps: a count of consecutive regional
 * indicators, so flags pair up two at a time, and a flag for a preceding zero-width joiner. The
 * extend rules cover CRLF, combining marks, variation selectors, emoji modifiers, tags, keycaps,
 * joiner sequences, flag pairs and conjoining Hangul jamo. count is the size of split's result.
 */
package com.fenranix.cuso4ext.util

object GraphemeClusters {
    fun split(text: String): List<String> {
        if (text.isEmpty()) return emptyList()
        // Capacity is the UTF-16 length, which is an upper bound on the cluster count.
        val clusters = ArrayList<String>(text.length)
        var start = 0
        var offset = 0
        var previous = -1
        var regionalRun = 0
        var previousWasZwj = false
        while (offset < text.length) {
            val codePoint = Character.codePointAt(text, offset)
            // Since previous starts at -1, the first code point always opens a cluster.
            val shouldExtend = previous >= 0 &&
                shouldExtend(previous, codePoint, regionalRun, previousWasZwj)
            if (!shouldExtend) {
                if (offset > start) clusters += text.substring(start, offset)
                start = offset
                // regionalRun counts the regional indicators in the current run; a new cluster
                // resets it to 1 or 0.
                regionalRun = if (isRegionalIndicator(codePoint)) 1 else 0
            } else if (isRegionalIndicator(codePoint)) regionalRun += 1
            else regionalRun = 0
            previousWasZwj = codePoint == ZWJ
            previous = codePoint
            offset += Character.charCount(codePoint)
        }
        // Flushes the pending cluster; non-empty text always leaves one here.
        if (start < text.length) clusters += text.substring(start)
        return clusters
    }

    fun count(text: String): Int = split(text).size

    private fun shouldExtend(
        previous: Int,
        codePoint: Int,
        regionalRun: Int,
        previousWasZwj: Boolean,
    ): Boolean = when {
        // Whatever follows a zero-width joiner stays attached, so joined emoji sequences form one
        // cluster.
        previousWasZwj -> true
        codePoint == ZWJ -> true
        previous == CR && codePoint == LF -> true
        isCombiningMark(codePoint) -> true
        isVariationSelector(codePoint) -> true
        isEmojiModifier(codePoint) -> true
        isTagChar(codePoint) -> true
        codePoint == COMBINING_ENCLOSING_KEYCAP -> true
        // Example with indicators A B C D: B sees run 1 (odd) and joins A; C sees run 2 (even) and
        // starts a new cluster with run 1; D joins C, giving two flags.
        isRegionalIndicator(codePoint) &&
            isRegionalIndicator(previous) && regionalRun % 2 == 1 -> true
        // Only leading-consonant+vowel and vowel+trailing-consonant jamo pairs fuse; other jamo
        // orders split.
        isHangulV(codePoint) && isHangulL(previous) -> true
        isHangulT(codePoint) && isHangulV(previous) -> true
        else -> false
    }

    private fun isCombiningMark(codePoint: Int): Boolean =
        when (Character.getType(codePoint).toByte()) {
            Character.NON_SPACING_MARK,
            Character.COMBINING_SPACING_MARK,
            Character.ENCLOSING_MARK -> true
            else -> false
        }

    private fun isVariationSelector(codePoint: Int): Boolean =
        codePoint in 0xFE00..0xFE0F || codePoint in 0xE0100..0xE01EF

    private fun isEmojiModifier(codePoint: Int): Boolean =
        codePoint in 0x1F3FB..0x1F3FF

    private fun isRegionalIndicator(codePoint: Int): Boolean =
        codePoint in 0x1F1E6..0x1F1FF

    private fun isTagChar(codePoint: Int): Boolean =
        codePoint in 0xE0020..0xE007F

    private fun isHangulL(codePoint: Int): Boolean =
        codePoint in 0x1100..0x115F || codePoint in 0xA960..0xA97C

    private fun isHangulV(codePoint: Int): Boolean =
        codePoint in 0x1160..0x11A7 || codePoint in 0xD7B0..0xD7C6

    private fun isHangulT(codePoint: Int): Boolean =
        codePoint in 0x11A8..0x11FF || codePoint in 0xD7CB..0xD7FB

    private const val CR = 0x0D
    private const val LF = 0x0A
    private const val ZWJ = 0x200D
    private const val COMBINING_ENCLOSING_KEYCAP = 0x20E3
}
