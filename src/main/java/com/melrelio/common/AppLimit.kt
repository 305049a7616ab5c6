package com.melrelio.common

/** 单个应用的每日时长限制 */
data class AppLimit(val pkg: String, val label: String = "", val minutes: Int = 0)
