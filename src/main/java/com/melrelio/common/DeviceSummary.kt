/*
 * Turns one device entry of a JSON payload into a DeviceSummary. Most fields are read straight
 * from the object with defaults, while the lock flag and total minutes come from its nested
 * policy. Today's limit and kind prefer the object's own keys and fall back to the policy's
 * values.
 */
package com.melrelio.common

import org.json.JSONObject

/** 单个设备概览。 */
data class DeviceSummary(
    val id: String,
    val name: String,
    val model: String,
    val online: Boolean,
    val battery: Int?,
    val charging: Boolean,
    val currentApp: String,
    val todaySeconds: Long,
    val totalMinutes: Int,
    val todayLimitMinutes: Int = 0, // 今日时长上限（分钟）
    val todayKind: String = "",
    val locked: Boolean,
    val pairCode: String,
    /** 最近的位置快照，无则为 null。 */
    val location: JSONObject? = null,
    /** 位置权限已开，未上报时为 null。 */
    val locPerm: Boolean? = null,
    /** 系统定位已开，未上报时为 null。 */
    val locSys: Boolean? = null,
) {
    companion object {
        fun parse(o: JSONObject): DeviceSummary {
            // optJSONObject gives null when policy is absent or is not an object.
            val policy = Policy.parse(o.optJSONObject("policy"))
            // isNull is true for a missing key as well as for JSON null, so battery stays null
            // then instead of taking optInt's 0.
            val battery = if (o.isNull("battery")) null else o.optInt("battery")
            // todayLimitMinutes is checked with has(), so an explicit 0 still overrides the
            // policy; locPerm and locSys become null when absent or null.
            return DeviceSummary(
                id = o.optString("id"),
                name = o.optString("name", "设备"),
                model = o.optString("model", ""),
                online = o.optBoolean("online", false),
                battery = battery,
                charging = o.optBoolean("charging", false),
                currentApp = o.optString("currentApp", ""),
                todaySeconds = o.optLong("todaySeconds", 0L),
                totalMinutes = policy.totalMinutes,
                todayLimitMinutes = if (o.has("todayLimitMinutes")) o.optInt("todayLimitMinutes", 0) else policy.todayTotalMinutes(),
                todayKind = o.optString("todayKind", policy.todayKind()),
                locked = policy.lock,
                pairCode = o.optString("pairCode", ""),
                location = if (o.isNull("location")) null else o.optJSONObject("location"),
                locPerm = if (o.has("locPerm") && !o.isNull("locPerm")) o.optBoolean("locPerm") else null,
                locSys = if (o.has("locSys") && !o.isNull("locSys")) o.optBoolean("locSys") else null,
            )
        }
    }
}
