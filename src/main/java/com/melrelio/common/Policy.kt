/*
 * Holds a parental-control policy (daily total minutes, per-app minute limits, a lock flag, rest
 * and allowed time windows, and a day schedule) and converts it to and from JSON. fromJson and
 * parse build a Policy from text or a JSONObject, filling defaults for missing fields, and toJson
 * writes back the keys parse reads. The query methods pick the active rest windows and per-app
 * limits. They also resolve the day's total or kind by passing DaySchedule the Calendar plus a
 * yyyy-MM-dd string built from it.
 */
package com.melrelio.common

import org.json.JSONArray
import org.json.JSONObject
import java.util.Calendar

data class Policy(
    val totalMinutes: Int = 0,
    val apps: List<AppLimit> = emptyList(),
    val lock: Boolean = false,
    val bedtime: Bedtime = Bedtime(),
    /** 休息时段列表。 */
    val bedtimes: List<TimeWindow> = emptyList(),
    /** 允许使用的时段列表。 */
    val allowWindows: List<TimeWindow> = emptyList(),
    val schedule: DaySchedule = DaySchedule(),
) {
    /** 生效休息时段：优先段列表；否则旧 bedtime 单段；皆无则空。 */
    fun restWindows(): List<TimeWindow> = when {
        // A non-empty bedtimes list takes precedence over the single bedtime, even when
        // bedtime.enabled is true.
        bedtimes.isNotEmpty() -> bedtimes
        bedtime.enabled -> listOf(TimeWindow(bedtime.start, bedtime.end))
        else -> emptyList()
    }

    /**
     * A null package is never monitored; any matching entry counts.
     */
    fun isMonitored(pkg: String?): Boolean =
        pkg != null && apps.any { it.pkg == pkg }

    /**
     * The first matching entry wins if a package is listed twice; an unlisted package yields 0,
     * the same as a zero-minute limit.
     */
    fun limitMinutes(pkg: String?): Int =
        apps.firstOrNull { it.pkg == pkg }?.minutes ?: 0

    /**
     * The Long literal makes the multiplication Long; for example, 90 minutes gives 5400 seconds.
     */
    fun limitSeconds(pkg: String?): Long =
        limitMinutes(pkg) * 60L

    /** 解析该日的有效总时长；日程未启用或未命中时回落到基础总时长。 */
    fun todayTotalMinutes(cal: Calendar = Calendar.getInstance()): Int {
        if (!schedule.enabled) return totalMinutes
        // Calendar.MONTH is zero-based, so month index 2 becomes "03" after the +1.
        val iso = String.format(
            "%04d-%02d-%02d", cal.get(Calendar.YEAR),
            cal.get(Calendar.MONTH) + 1, cal.get(Calendar.DAY_OF_MONTH),
        )
        val m = schedule.minutesFor(cal, iso)
        // Any negative value from minutesFor means the schedule gives no figure for this day, so
        // the base totalMinutes applies.
        return if (m >= 0) m else totalMinutes
    }

    /** 该日归类；日程未启用时为 ""。 */
    fun todayKind(cal: Calendar = Calendar.getInstance()): String {
        if (!schedule.enabled) return ""
        val iso = String.format(
            "%04d-%02d-%02d", cal.get(Calendar.YEAR),
            cal.get(Calendar.MONTH) + 1, cal.get(Calendar.DAY_OF_MONTH),
        )
        // Uses the same ISO string format as todayTotalMinutes, so both methods look up the same
        // day.
        return schedule.dayKind(cal, iso)
    }

    fun toJson(): JSONObject = JSONObject().apply {
        put("totalMinutes", totalMinutes)
        put("lock", lock)
        put("apps", JSONArray().apply {
            apps.forEach { put(JSONObject().apply {
                put("pkg", it.pkg); put("label", it.label); put("minutes", it.minutes)
            }) }
        })
        // The legacy bedtime is always written, even when bedtimes is set, so parse can restore
        // both.
        put("bedtime", JSONObject().apply {
            put("enabled", bedtime.enabled); put("start", bedtime.start); put("end", bedtime.end)
        })
        put("bedtimes", windowsJson(bedtimes))
        put("allowWindows", windowsJson(allowWindows))
        put("schedule", JSONObject().apply {
            put("enabled", schedule.enabled)
            put("groups", JSONArray().apply {
                schedule.groups.forEach { g ->
                    put(JSONObject().apply {
                        put("name", g.name)
                        put("days", JSONArray().apply { g.days.forEach { put(it) } })
                        put("minutes", g.minutes)
                    })
                }
            })
            put("holidayMinutes", schedule.holidayMinutes)
            put("holidays", JSONArray().apply { schedule.holidays.forEach { put(it) } })
        })
    }

    private fun windowsJson(list: List<TimeWindow>): JSONArray = JSONArray().apply {
        list.forEach { put(JSONObject().apply {
            put("start", it.start); put("end", it.end)
        }) }
    }

    companion object {
        /**
         * Shared default instance, returned for null, blank or unparsable input.
         */
        val EMPTY = Policy()

        fun parse(o: JSONObject?): Policy {
            if (o == null) return EMPTY
            val arr = o.optJSONArray("apps") ?: JSONArray()
            val list = ArrayList<AppLimit>(arr.length())
            for (i in 0 until arr.length()) {
                // Non-object entries and entries with an empty pkg are skipped; label falls back
                // to pkg.
                val a = arr.optJSONObject(i) ?: continue
                val pkg = a.optString("pkg")
                if (pkg.isEmpty()) continue
                list.add(AppLimit(pkg, a.optString("label", pkg), a.optInt("minutes", 0)))
            }
            val b = o.optJSONObject("bedtime")
            val s = o.optJSONObject("schedule")
            return Policy(
                totalMinutes = o.optInt("totalMinutes", 0),
                apps = list,
                lock = o.optBoolean("lock", false),
                bedtime = Bedtime(
                    b?.optBoolean("enabled", false) ?: false,
                    b?.optString("start", "22:00") ?: "22:00",
                    b?.optString("end", "07:00") ?: "07:00",
                ),
                bedtimes = parseWindows(o.optJSONArray("bedtimes")),
                allowWindows = parseWindows(o.optJSONArray("allowWindows")),
                schedule = DaySchedule(
                    s?.optBoolean("enabled", false) ?: false,
                    parseGroups(s),
                    s?.optInt("holidayMinutes", -1) ?: -1,
                    parseStrings(s?.optJSONArray("holidays")),
                ),
            )
        }

        private fun parseStrings(arr: JSONArray?): List<String> {
            arr ?: return emptyList()
            val out = ArrayList<String>(arr.length())
            for (i in 0 until arr.length()) {
                // Values are trimmed and blank ones dropped.
                val v = arr.optString(i).trim()
                if (v.isNotEmpty()) out.add(v)
            }
            return out
        }

        /** 解析分组制日程，兼容旧版 weekday/weekend 字段迁移为两组。 */
        private fun parseGroups(sch: JSONObject?): List<DayGroup> {
            val arr = sch?.optJSONArray("groups")
            val out = ArrayList<DayGroup>()
            // The used set spans all groups, so each weekday 1..7 lands only in the first group
            // listing it; for example, days [1,2,9] and [2,3] become [1,2] and [3].
            val used = HashSet<Int>()
            if (arr != null) {
                for (i in 0 until arr.length()) {
                    val g = arr.optJSONObject(i) ?: continue
                    val da = g.optJSONArray("days")
                    val days = ArrayList<Int>()
                    if (da != null) for (j in 0 until da.length()) {
                        val d = da.optInt(j, 0)
                        if (d in 1..7 && used.add(d)) days.add(d)
                    }
                    days.sort()
                    // A group without minutes gets -1.
                    out.add(DayGroup(g.optString("name", ""), days, g.optInt("minutes", -1)))
                }
            }
            // Migration runs only when no group object was parsed; for example, weekdayMinutes 60
            // alone gives days 1-5 at 60 and days 6-7 at -1.
            if (out.isEmpty() && sch != null) {
                val wd = sch.optInt("weekdayMinutes", -1)
                val we = sch.optInt("weekendMinutes", -1)
                if (wd >= 0 || we >= 0) {
                    out.add(DayGroup("上学日", listOf(1, 2, 3, 4, 5), wd))
                    out.add(DayGroup("周末", listOf(6, 7), we))
                }
            }
            return out
        }

        private fun parseWindows(arr: JSONArray?): List<TimeWindow> {
            arr ?: return emptyList()
            val list = ArrayList<TimeWindow>(arr.length())
            for (i in 0 until arr.length()) {
                val w = arr.optJSONObject(i) ?: continue
                val s = w.optString("start"); val e = w.optString("end")
                // Windows with a blank start or end are dropped; the time text itself is not
                // checked.
                if (s.isNotBlank() && e.isNotBlank()) list.add(TimeWindow(s, e))
            }
            return list
        }

        /**
         * Any exception from malformed JSON or parsing yields EMPTY instead of propagating.
         */
        fun fromJson(text: String): Policy = try {
            if (text.isBlank()) EMPTY else parse(JSONObject(text))
        } catch (_: Exception) { EMPTY }
    }
}
