package com.melrelio.core

import android.content.Context

/** The family this app is joined to, kept in the app's SharedPreferences. */
object Prefs {
    private fun sp(ctx: Context) = ctx.getSharedPreferences("melrelio", Context.MODE_PRIVATE)

    fun saveFamily(ctx: Context, familyId: String, pin: String, name: String) {
        sp(ctx).edit().putString("familyId", familyId).putString("pin", pin).putString("familyName", name).apply()
    }

    fun setRtKey(ctx: Context, rtKey: String) {
        sp(ctx).edit().putString("rtKey", rtKey).apply()
    }
}
