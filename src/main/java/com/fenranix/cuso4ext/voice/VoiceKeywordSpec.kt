/*
 * Builds KWS keywords by mapping each Chinese character of a phrase to pinyin tokens through a
 * fixed table, formats and writes them as keyword-file text, and reports which of a keyword's
 * tokens are absent from a model's token list.
 */
package com.fenranix.cuso4ext.voice

import java.io.File

/** KWS 关键词文件格式：每行空格分隔的 token + ` @display`。 */
object VoiceKeywordSpec {

    /** 唤醒短语所需的中文 → pinyin 表。 */
    private val PINYIN: Map<Char, List<String>> = mapOf(
        '紫' to listOf("z", "ǐ"),
        '铜' to listOf("t", "óng"),
    )

    // 须在 PINYIN 之后初始化
    val WAKE: Keyword = checkNotNull(fromChinese(VoiceModels.WAKE_PHRASE)) { "wake phrase pinyin mapping is incomplete" }

    data class Keyword(val display: String, val tokens: List<String>) {
        init {
            require(display.isNotBlank()) { "keyword display must not be blank" }
            require(tokens.isNotEmpty()) { "keyword tokens must not be empty" }
        }
    }

    fun fromChinese(display: String): Keyword? {
        val text = display.trim()
        if (text.isEmpty()) return null
        // Any character missing from PINYIN makes the whole call return null through a non-local
        // return out of forEach; for example, "紫铜" yields [z, ǐ, t, óng].
        val tokens = buildList {
            text.forEach { ch ->
                addAll(PINYIN[ch] ?: return null)
            }
        }
        return Keyword(text, tokens)
    }

    fun line(keyword: Keyword): String = "${keyword.tokens.joinToString(" ")} @${keyword.display}"

    fun fileText(vararg keywords: Keyword): String =
        keywords.joinToString(separator = "\n", postfix = "\n") { line(it) }

    fun writeKeywordsFile(file: File, keyword: Keyword = WAKE) {
        file.parentFile?.mkdirs()
        file.writeText(fileText(keyword))
    }

    fun missingTokens(tokensText: String, keyword: Keyword = WAKE): List<String> {
        val available = parseTokenNames(tokensText)
        // The result keeps the keyword's token order and drops duplicates; it is empty when every
        // token is available.
        return keyword.tokens.filterNot(available::contains).distinct()
    }

    /**
     * Keeps the text before each line's last space, so "óng 42" gives "óng"; lines without a space
     * are dropped.
     */
    fun parseTokenNames(tokensText: String): Set<String> =
        tokensText.lineSequence()
            .map(String::trim)
            .filter(String::isNotEmpty)
            .mapNotNull { line ->
                line.substringBeforeLast(' ', missingDelimiterValue = "").trim()
                    .takeIf { it.isNotEmpty() }
            }
            .toSet()
}
