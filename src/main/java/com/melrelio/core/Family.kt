package com.melrelio.core

/** A family as login returns it. */
data class Family(val id: String, val name: String, val licensed: Boolean)
