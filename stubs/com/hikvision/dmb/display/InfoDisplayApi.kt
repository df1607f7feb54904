// Stand-in for the Hikvision display board's SDK, a device: it logs what it is asked.
package com.hikvision.dmb.display

import android.util.Log

object InfoDisplayApi {
    fun setNavigationBarEnable(enable: Boolean) {
        Log.i("InfoDisplayApi", "setNavigationBarEnable $enable")
    }

    fun setStatusBarEnable(enable: Boolean) {
        Log.i("InfoDisplayApi", "setStatusBarEnable $enable")
    }
}
