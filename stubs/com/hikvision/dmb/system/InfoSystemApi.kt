// Stand-in for the Hikvision display board's SDK, a device: getMotherboardType throws, as on any other device,
// unless the system property hikvision.board names a board.
package com.hikvision.dmb.system

import android.util.Log

object InfoSystemApi {
    fun getMotherboardType(): String = System.getProperty("hikvision.board") ?: throw IllegalStateException("no Hikvision board")

    fun openAdb() {
        Log.i("InfoSystemApi", "openAdb")
    }
}
