/*
 * Works out a day's allowed minutes and its label. A holiday entry (one date, or an inclusive
 * "from~to" range) wins over the weekday groups. Otherwise the first group listing the ISO weekday
 * decides, and if no group matches the day is unlimited (-1). minutesFor and dayKind both check
 * holidays first, so they always agree.
 */
package com.melrelio.common

import java.util.Calendar

data class DaySchedule(
    /** 是否启用时长日历 */
    val enabled: Boolean = false,
    val groups: List<DayGroup> = emptyList(),
    /** 节假日的允许分钟(-1=不限制,语义同 DayGroup.minutes) */
    val holidayMinutes: Int = -1,
    /** 节假日,覆盖分组。单日日期串;区间 "起~止"(闭区间,按字符串比较) */
    val holidays: List<String> = emptyList(),
) {
    fun hitHoliday(date: String): Boolean = holidays.any { raw ->
        val r = raw.trim()
        if (r.isEmpty()) false
        else {
            val sep = r.indexOf('~')
            // A '~' at index 0 gives sep 0, so such an entry is compared as one whole date.
            if (sep > 0) {
                val from = r.substring(0, sep).trim(); val to = r.substring(sep + 1).trim()
                // The string comparison gives date order only when dates share one zero-padded
                // format.
                date >= from && date <= to
            } else date == r
        }
    }

    /** 星期命中的分组;未命中 → null */
    fun groupFor(cal: Calendar): DayGroup? {
        // Calendar gives Sunday=1; Sunday gives (1+5)%7+1=7 and Monday gives (2+5)%7+1=1.
        val iso = (cal.get(Calendar.DAY_OF_WEEK) + 5) % 7 + 1 // 周一=1 ... 周日=7
        return groups.firstOrNull { iso in it.days }
    }

    /** 今天的限额分钟(-1=不限) */
    fun minutesFor(cal: Calendar, date: String): Int =
        if (hitHoliday(date)) holidayMinutes else groupFor(cal)?.minutes ?: -1

    /** 今天的类型名("节假日" / 组名 / "未分组") */
    fun dayKind(cal: Calendar, date: String): String =
        if (hitHoliday(date)) "节假日"
        else groupFor(cal)?.name?.ifBlank { "分组" } ?: "未分组"

    companion object {
        /** 默认日历:上学日(周一~五)与周末(周六日)两组,均不限制 */
        val DEFAULT = DaySchedule(
            enabled = true,
            groups = listOf(
                DayGroup("上学日", listOf(1, 2, 3, 4, 5), -1),
                DayGroup("周末", listOf(6, 7), -1),
            ),
        )
    }
}
