package com.melrelio.common

/** 一款应用(=一条"标签") */
data class AppEntry(val pkg: String, val label: String, val system: Boolean = false)
