package com.melrelio.common

/**
 * 日期组:将星期按规则分给不同"日期组",每组给一个单日上网时长(分钟)。
 *
 * 分钟格: -1 = 不限制;n ≥ 0 = 当天合计上网上限 n 分钟。
 */
data class DayGroup(
    val name: String = "",
    /** ISO 星期:1=周一 ... 7=周日 */
    val days: List<Int> = emptyList(),
    /** 单日上网分钟上限(-1=不限制) */
    val minutes: Int = -1,
)
