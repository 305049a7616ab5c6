package com.melrelio.common

/** 睡眠时段策略 */
data class Bedtime(val enabled: Boolean = false, val start: String = "22:00", val end: String = "07:00")
