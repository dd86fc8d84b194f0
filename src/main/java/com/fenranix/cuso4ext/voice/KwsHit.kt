/*
 * Keyword, its tokens and detection time in seconds, from KwsDetector.
 */
package com.fenranix.cuso4ext.voice

data class KwsHit(val keyword: String, val tokens: List<String>, val timestampSec: Float)
