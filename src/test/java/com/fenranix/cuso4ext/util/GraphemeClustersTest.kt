/*
 * Joins strings that must each stay a single cluster and checks that splitting the result returns
 * exactly that list.
 */
package com.fenranix.cuso4ext.util

import org.junit.Assert.assertEquals
import org.junit.Test

/** Job 7. */
class GraphemeClustersTest {
    @Test
    fun keepsJoinedEmojiFlagsMarksCrlfAndJamoWhole() {
        val family = "\uD83D\uDC68\u200D\uD83D\uDC69\u200D\uD83D\uDC67"
        val china = "\uD83C\uDDE8\uD83C\uDDF3"
        val lone = "\uD83C\uDDEF"
        val thumb = "\uD83D\uDC4D\uD83C\uDFFD"
        val clusters = listOf(family, china, lone, "e\u0301", "\r\n", "\u1112\u1161\u11AB", thumb, "a")
        assertEquals(clusters, GraphemeClusters.split(clusters.joinToString("")))
        // Empty input counts zero clusters.
        assertEquals(0, GraphemeClusters.count(""))
    }
}
