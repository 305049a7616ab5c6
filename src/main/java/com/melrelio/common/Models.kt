/*
 * Formats second counts as duration text; negative input counts as zero.
 */
package com.melrelio.common

/** 把秒数格式化成 "1 小时 30 分" / "45 分钟"。 */
fun formatDuration(sec: Long): String {
    val s = sec.coerceAtLeast(0)
    val h = s / 3600
    val m = (s % 3600) / 60
    return when {
        h > 0 -> "$h 小时 $m 分"
        m > 0 -> "$m 分钟"
        else -> "$s 秒"
    }
}

fun formatDurationShort(sec: Long): String {
    val s = sec.coerceAtLeast(0)
    val h = s / 3600
    val m = (s % 3600) / 60
    // Seconds are dropped: 3725 gives "1h2m", and 59 gives "0m".
    return if (h > 0) "${h}h${m}m" else "${m}m"
}
