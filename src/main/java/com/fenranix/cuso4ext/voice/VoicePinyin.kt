/*
 * Turns text into a list of toneless syllables through a fixed character table, then compares two
 * texts by edit distance over those lists. syllables drops whitespace and maps each character; any
 * character not in the table stays as its own one-character syllable, so it matches only itself.
 * distance and similar both hand two syllable lists to listDistance, which is a two-row
 * Levenshtein computation with unit costs. similar first rejects empty input and lists whose
 * lengths differ by more than one. The table is built once and only read after that.
 */
package com.fenranix.cuso4ext.voice

import kotlin.math.abs

/**
 * 硫酸铜 · 项目内置的"中文 → 拼音音节"最小映射表 + 音节级编辑距离。
 *
 * 用途：把"候选混淆词"和"canonical"都化成拼音，判断相似度。表本身写在
 * Kotlin 静态 Map 里，只收录命令相关的常用汉字及其易混的同音字。
 *
 * # 覆盖范围
 *
 * - **命令词**："设备""屏幕""显示器""眼镜""硫酸铜"/"流酸铜"
 * - **数字 + 量词**："一二三四五""个号"
 * - **常用动作**："开启""关闭""暂停""继续""拍照""调高""调低"
 * - **口语虚词**："的""了""吧""呢""嗯"
 *
 * 未命中的字（不在表里）原样作为字符回传 —— 这意味着这些字只能精确匹配，无法
 * 享受"同音字容错"。
 */
object VoicePinyin {

    /** 单字拼音表（无声调）—— 同音字会被合并到同一音节 */
    private val syllableOf: Map<Char, String> = buildMap {
        // 命令词
        putAll(list(
            '硫' to "liu", '酸' to "suan", '铜' to "tong", '同' to "tong", '流' to "liu",
            '设' to "she", '备' to "bei", '显' to "xian", '示' to "shi", '器' to "qi",
            '屏' to "ping", '幕' to "mu", '眼' to "yan", '镜' to "jing", '台' to "tai",
            '个' to "ge", '号' to "hao", '款' to "kuan", '当' to "dang", '前' to "qian",
            '这' to "zhe", '那' to "na", '上' to "shang", '下' to "xia", '一' to "yi",
            '二' to "er", '三' to "san", '四' to "si", '五' to "wu", '六' to "liu",
            '七' to "qi", '八' to "ba", '九' to "jiu", '十' to "shi", '百' to "bai",
            '零' to "ling", '两' to "liang", '半' to "ban",
            '亮' to "liang", '度' to "du", '调' to "diao", '高' to "gao", '低' to "di",
            '升' to "sheng", '降' to "jiang", '提' to "ti", '增' to "zeng", '减' to "jian",
            '太' to "tai", '最' to "zui", '背' to "bei", '光' to "guang", '被' to "bei",
            '旋' to "xuan", '转' to "zhuan", '悬' to "xuan", '翻' to "fan", '方' to "fang",
            '向' to "xiang", '横' to "heng", '竖' to "shu", '角' to "jiao",
            '暂' to "zan", '停' to "ting", '听' to "ting", '继' to "ji", '计' to "ji",
            '续' to "xu", '播' to "bo",
            '放' to "fang", '恢' to "hui", '复' to "fu", '接' to "jie", '着' to "zhe",
            '别' to "bie", '关' to "guan", '开' to "kai", '启' to "qi", '闭' to "bi",
            '打' to "da", '灭' to "mie",
            '拍' to "pai", '照' to "zhao", '昭' to "zhao", '相' to "xiang", '机' to "ji",
            '张' to "zhang",
            '连' to "lian", '多' to "duo", '少' to "shao",
            '生' to "sheng", '成' to "cheng", '制' to "zhi", '作' to "zuo", '做' to "zuo",
            '发' to "fa", '送' to "song", '法' to "fa", '分' to "fen",
            '给' to "gei", '到' to "dao", '至' to "zhi", '传' to "chuan",
            '推' to "tui", '投' to "tou", '过' to "guo", '去' to "qu", '手' to "shou",
            '熄' to "xi", '息' to "xi", '黑' to "hei", '休' to "xiu", '眠' to "mian",
            '睡' to "shui", '觉' to "jiao", '唤' to "huan", '醒' to "xing",
            '查' to "cha", '询' to "xun", '状' to "zhuang", '态' to "tai", '电' to "dian",
            '量' to "liang", '情' to "qing", '况' to "kuang", '怎' to "zen", '么' to "me",
            '样' to "yang", '还' to "hai", '有' to "you",
            '请' to "qing", '帮' to "bang", '忙' to "mang", '麻' to "ma", '烦' to "fan",
        ))
        // 人称 / 介词
        putAll(list(
            '我' to "wo", '你' to "ni", '把' to "ba", '将' to "jiang",
        ))
        // 常用语气词
        putAll(list(
            '吧' to "ba", '呢' to "ne", '啊' to "a", '哦' to "o", '嗯' to "en",
        ))
        // 口语副词 / 副语素
        putAll(list(
            '的' to "de", '了' to "le", '是' to "shi", '不' to "bu",
            '要' to "yao", '能' to "neng", '可' to "ke", '以' to "yi",
            '好' to "hao", '行' to "xing", '确' to "que", '认' to "ren",
            '人' to "ren", '定' to "ding", '取' to "qu",
            '消' to "xiao", '销' to "xiao", '算' to "suan", '用' to "yong",
            '没' to "mei", '问' to "wen", '题' to "ti", '对' to "dui", '错' to "cuo",
            '重' to "chong", '新' to "xin", '再' to "zai",
            '说' to "shuo", '遍' to "bian", '稍' to "shao", '等' to "deng", '会' to "hui",
            '儿' to "er",
        ))
    }

    /** 把任意中文/拼音/混合字符串化成拼音音节序列 */
    fun syllables(text: String): List<String> {
        // An empty string gives an empty list; a whitespace-only string also ends up empty,
        // through the loop below.
        if (text.isEmpty()) return emptyList()
        val out = ArrayList<String>(text.length)
        for (ch in text) {
            // Skipping whitespace makes "开 启" and "开启" give the same list [kai, qi].
            if (ch.isWhitespace()) continue
            // 表内命中 → 拼音；命中不到（数字/英文/未覆盖汉字）→ 原字符当音节，直接精确比对
            out.add(syllableOf[ch] ?: ch.toString())
        }
        return out
    }

    /** 计算两个字符串在拼音音节层面的最小编辑距离 */
    fun distance(a: String, b: String): Int = listDistance(syllables(a), syllables(b))

    /**
     * Edit distance between syllable lists, where inserting, deleting or replacing one syllable
     * each costs 1; for example [liu, suan, tong] against [liu, suan] gives 1.
     */
    private fun listDistance(a: List<String>, b: List<String>): Int {
        // When one side is empty, the distance is the other side's length, made up entirely of
        // insertions or deletions.
        if (a.isEmpty()) return b.size
        if (b.isEmpty()) return a.size
        // Row 0: turning an empty prefix of a into the first j syllables of b takes j insertions.
        var prev = IntArray(b.size + 1) { it }
        var curr = IntArray(b.size + 1)
        for (i in 1..a.size) {
            // Turning the first i syllables of a into nothing takes i deletions.
            curr[0] = i
            for (j in 1..b.size) {
                val cost = if (a[i - 1] == b[j - 1]) 0 else 1
                // Takes the cheapest of deleting a[i-1], inserting b[j-1], or matching or
                // replacing the pair, each built on a neighbour cell that is already computed.
                curr[j] = minOf(
                    prev[j] + 1,
                    curr[j - 1] + 1,
                    prev[j - 1] + cost,
                )
            }
            // Swapping reuses the two arrays instead of allocating a new row each step; after the
            // last swap, prev holds the final row.
            val swap = prev
            prev = curr
            curr = swap
        }
        return prev[b.size]
    }

    /**
     * 候选 [candidate] 是否可视为 [canonical] 的"拼音相似混淆词"。
     *
     * 默认的 [maxDistance] = 1：以下任一情况满足即返回 true：
     * - 候选和 canonical 拼音完全相同
     * - 一处音节错（替换 / 插入 / 删除），其他都对齐 —— 命中典型同音字 / 近音字
     *
     * 任一字符串为空，或两者音节数相差超过 1 时返回 false。
     */
    fun similar(candidate: String, canonical: String, maxDistance: Int = 1): Boolean {
        // Empty input is rejected before conversion, so an empty string is never similar, not even
        // to another empty string.
        if (candidate.isEmpty() || canonical.isEmpty()) return false
        val cs = syllables(candidate)
        val os = syllables(canonical)
        // 长度差过大（>1 字）时直接返回 false，省一次 DP
        if (abs(cs.size - os.size) > 1) return false
        // Example: "流酸铜" and "硫酸铜" both give [liu, suan, tong], so the distance is 0 and the
        // result is true.
        return listDistance(cs, os) <= maxDistance
    }

    /**
     * Wraps the pairs as a list for putAll; if a character appeared twice, the later pair would
     * replace the earlier one in the map.
     */
    private fun list(vararg pairs: Pair<Char, String>): List<Pair<Char, String>> = pairs.asList()
}
