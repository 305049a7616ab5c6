package com.melrelio.common

/** 一个时段("HH:mm" 起止) */
data class TimeWindow(val start: String, val end: String)
