/*
 * Hides the system bars by reflectively calling disable on the statusbar service with three flags
 * OR'd into one mask. A null service or missing method lands in the catch and is only printed.
 */
package com.dornemex.anke.framework

import android.content.Context

private const val DISABLE_EXPAND = 0x00010000
private const val DISABLE_HOME = 0x00200000
private const val DISABLE_RECENT = 0x01000000

fun Context.disableBar() {
    try {
        val statusBar = getSystemService("statusbar")
        statusBar.javaClass.getMethod("disable", Int::class.javaPrimitiveType)
            .invoke(statusBar, DISABLE_EXPAND or DISABLE_HOME or DISABLE_RECENT)
    } catch (e: Exception) {
        e.printStackTrace()
    }
}
