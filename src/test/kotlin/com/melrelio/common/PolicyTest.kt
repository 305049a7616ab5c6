/*
 * Checks Policy and DeviceSummary parsing and the duration formatters against fixed inputs, with
 * no repository involved. Day-dependent rules are tested through one shared schedule: holidays
 * first, then weekday groups, then totalMinutes. Each test builds its own Policy or JSON, so the
 * tests do not depend on run order.
 */
package com.melrelio.common

import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.util.Calendar

@RunWith(RobolectricTestRunner::class)
class PolicyTest {
    /**
     * Calendar months are zero-based, hence m - 1; clear() first drops the time fields, so the
     * result is midnight of that date.
     */
    private fun day(y: Int, m: Int, d: Int) = Calendar.getInstance().apply { clear(); set(y, m - 1, d) }

    /**
     * Day numbers run 1 = Monday to 7 = Sunday. Saturday (6) is in no group, and holidays mix a
     * closed range with a single date.
     */
    private val scheduled = Policy(
        totalMinutes = 100,
        schedule = DaySchedule(
            enabled = true,
            groups = listOf(DayGroup("School", listOf(1, 2, 3, 4, 5), 60), DayGroup("Sunday", listOf(7), 120)),
            holidayMinutes = 30,
            holidays = listOf("2026-12-20~2026-12-31", "2026-11-01"),
        ),
    )

    @Test
    fun jsonRoundTripKeepsEveryField() {
        val p = Policy(
            totalMinutes = 90, apps = listOf(AppLimit("com.game", "Game", 30)), lock = true,
            bedtime = Bedtime(true, "21:00", "06:30"), bedtimes = listOf(TimeWindow("22:00", "07:00")),
            allowWindows = listOf(TimeWindow("16:00", "18:00")), schedule = scheduled.schedule,
        )
        assertEquals(p, Policy.fromJson(p.toJson().toString()))
        assertEquals(p, Policy.parse(p.toJson()))
    }

    @Test
    fun parseMigratesLegacyScheduleAndDropsBadEntries() {
        // These inputs cover bad entries: an app with no name or minutes, an empty package, a bare
        // number, a bedtime with an empty start, a padded holiday and an empty one.
        val p = Policy.fromJson("""{"apps":[{"pkg":"a"},{"pkg":""},3],"bedtimes":[{"start":"","end":"07:00"}],
            "schedule":{"weekdayMinutes":60,"holidays":[" 2026-01-01 ",""]}}""")
        assertEquals(listOf(AppLimit("a", "a", 0)), p.apps)
        assertEquals(emptyList<TimeWindow>(), p.bedtimes)
        // With no groups given, weekdayMinutes becomes a Monday-to-Friday group. Weekend days get
        // their own group with -1, because weekendMinutes is absent.
        assertEquals(listOf(DayGroup("上学日", listOf(1, 2, 3, 4, 5), 60), DayGroup("周末", listOf(6, 7), -1)), p.schedule.groups)
        assertEquals(listOf("2026-01-01"), p.schedule.holidays)
        // Days are sorted and out-of-range values dropped: [2,1,9] gives [1,2]. A day already
        // taken by an earlier group is removed: [2,3] gives [3]. Missing names and minutes become
        // "" and -1, and weekdayMinutes is ignored once groups exist.
        val groups = Policy.fromJson("""{"schedule":{"groups":[{"name":"A","days":[2,1,9]},{"days":[2,3]}],"weekdayMinutes":5}}""")
        assertEquals(listOf(DayGroup("A", listOf(1, 2), -1), DayGroup("", listOf(3), -1)), groups.schedule.groups)
    }

    @Test
    fun badTextGivesEmpty() {
        // assertSame, not assertEquals: unreadable, blank and null input must all return the
        // shared EMPTY instance.
        assertSame(Policy.EMPTY, Policy.fromJson("not json"))
        assertSame(Policy.EMPTY, Policy.fromJson(" "))
        assertSame(Policy.EMPTY, Policy.parse(null))
    }

    @Test
    fun restWindowsPreferTheListThenTheEnabledBedtime() {
        val bed = Bedtime(true, "21:00", "06:00")
        // A non-empty bedtimes list wins over the single bedtime; the bedtime is used only when
        // the list is empty and it is enabled.
        assertEquals(listOf(TimeWindow("22:00", "07:00")), Policy(bedtime = bed, bedtimes = listOf(TimeWindow("22:00", "07:00"))).restWindows())
        assertEquals(listOf(TimeWindow("21:00", "06:00")), Policy(bedtime = bed).restWindows())
        assertEquals(emptyList<TimeWindow>(), Policy(bedtime = bed.copy(enabled = false)).restWindows())
    }

    @Test
    fun appLimitsTakeTheFirstEntry() {
        val p = Policy(apps = listOf(AppLimit("com.game", minutes = 90), AppLimit("com.game", minutes = 10)))
        assertTrue(p.isMonitored("com.game"))
        assertFalse(p.isMonitored(null))
        assertFalse(p.isMonitored("com.other"))
        assertEquals(90, p.limitMinutes("com.game"))
        // Seconds come from the first entry's 90 minutes: 90 × 60 = 5400. The later 10-minute
        // entry for the same package is ignored.
        assertEquals(5400L, p.limitSeconds("com.game"))
        assertEquals(0, p.limitMinutes("com.other"))
    }

    @Test
    fun todayFollowsHolidaysThenWeekdayGroups() {
        val holiday = day(2026, 12, 25)
        // 25 Dec falls in the 20–31 Dec range, so the holiday's 30 minutes apply. It is a Friday,
        // and the School group's 60 does not override the holiday.
        assertEquals(30, scheduled.todayTotalMinutes(holiday))
        assertEquals("节假日", scheduled.todayKind(holiday))
        // 1 Nov 2026 is a Sunday, yet the single-date holiday's 30 beats the Sunday group's 120.
        assertEquals(30, scheduled.todayTotalMinutes(day(2026, 11, 1)))
        val sunday = day(2026, 12, 13)
        assertEquals(120, scheduled.todayTotalMinutes(sunday))
        assertEquals("Sunday", scheduled.todayKind(sunday))
        val monday = day(2026, 12, 14)
        assertEquals(60, scheduled.todayTotalMinutes(monday))
        assertEquals("School", scheduled.todayKind(monday))
        val saturday = day(2026, 12, 12)
        assertEquals(100, scheduled.todayTotalMinutes(saturday))
        assertEquals("未分组", scheduled.todayKind(saturday))
        val unlimitedHoliday = scheduled.copy(schedule = scheduled.schedule.copy(holidayMinutes = -1))
        // A holiday limit of -1 falls back to totalMinutes (100), not to the weekday group, which
        // would give 60.
        assertEquals(100, unlimitedHoliday.todayTotalMinutes(holiday))
        val off = scheduled.copy(schedule = scheduled.schedule.copy(enabled = false))
        assertEquals(100, off.todayTotalMinutes(monday))
        // With the schedule disabled every day uses totalMinutes, and the kind label is empty.
        assertEquals("", off.todayKind(monday))
    }

    @Test
    fun firstMatchingGroupWins() {
        val s = DaySchedule(true, listOf(DayGroup("", listOf(1), 10), DayGroup("B", listOf(1), 20)))
        val monday = day(2026, 12, 14)
        assertEquals(10, s.minutesFor(monday, "2026-12-14"))
        // Both groups match Monday, and the first (10 minutes) wins. Its empty name shows as a
        // generic label.
        assertEquals("分组", s.dayKind(monday, "2026-12-14"))
        // A range with an empty start matches nothing, even its own end date.
        assertFalse(DaySchedule(holidays = listOf("~2026-12-14")).hitHoliday("2026-12-14"))
    }

    @Test
    fun deviceSummaryReadsFieldsAndFallsBackToPolicy() {
        val policy = Policy(totalMinutes = 100, lock = true, schedule = scheduled.schedule).toJson()
        val d = DeviceSummary.parse(JSONObject().put("id", "d1").put("battery", 80).put("todaySeconds", 5400)
            .put("policy", policy).put("locSys", false))
        assertEquals("d1", d.id)
        assertEquals("设备", d.name)
        assertEquals(80, d.battery)
        assertEquals(5400L, d.todaySeconds)
        assertEquals(100, d.totalMinutes)
        assertTrue(d.locked)
        // Without todayLimitMinutes or todayKind in the JSON, both come from the embedded policy
        // for the current date, so this compares with the same calls made now.
        assertEquals(scheduled.todayTotalMinutes(), d.todayLimitMinutes)
        assertEquals(scheduled.todayKind(), d.todayKind)
        assertNull(d.locPerm)
        assertEquals(false, d.locSys)
        assertNull(d.location)
        val own = DeviceSummary.parse(JSONObject().put("battery", JSONObject.NULL).put("todayLimitMinutes", 0)
            .put("todayKind", "X").put("policy", policy))
        assertNull(own.battery)
        // An explicit 0 is kept, not treated as missing. A JSON null battery gives null.
        assertEquals(0, own.todayLimitMinutes)
        assertEquals("X", own.todayKind)
        // A policy that is a plain string, not an object, leaves locked false.
        assertFalse(DeviceSummary.parse(JSONObject().put("policy", "x")).locked)
    }

    @Test
    fun durationsFormat() {
        assertEquals("1 小时 30 分", formatDuration(5400))
        assertEquals("45 分钟", formatDuration(2700))
        assertEquals("0 秒", formatDuration(-5))
        // 3725 s is 1 h 2 m 5 s; the short form drops the seconds, so 59 s gives "0m".
        assertEquals("1h2m", formatDurationShort(3725))
        assertEquals("0m", formatDurationShort(59))
    }
}
