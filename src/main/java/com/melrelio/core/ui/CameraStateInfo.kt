/*
 * Mutable holder for a camera state message and its timestamp.
 */
package com.melrelio.core.ui

private data class CameraStateInfo(var msg: String = "", var ts: Long = 0)
