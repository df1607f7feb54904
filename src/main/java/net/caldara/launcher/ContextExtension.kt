/*
 * Context helpers for a kiosk launcher. They read and force the global automatic time zone and
 * automatic time settings, find a launchable activity from a fixed list of managed packages, and
 * stop apps through a shell command. The time getters treat a missing setting as off. The setters
 * write 1 or 0 and return whether the write succeeded.
 */
package net.caldara.launcher

import android.content.Context
import android.content.Intent
import android.content.pm.ActivityInfo
import android.provider.Settings
import android.util.Log

const val WATCH_DOG_ACTION = "com.zxedu.watchdog"

private const val VISION_PHONE = "com.zxedu.visionphone"
private const val VISION_PHONE_ZYSY = "com.mzxztech.visionphone"
private const val ALARM = "com.zxedu.alarm"
private const val CLASS_BADGE = "com.zxedu.classcard"
private const val GATE = "com.zxedu.gate"
private const val SWIPE = "com.zxedu.swipe"

/**
 * The order of this list does not pick the winner: queryApp returns whichever matching activity
 * the package manager lists first.
 */
private val MANAGED_PACKAGES = listOf(VISION_PHONE, ALARM, CLASS_BADGE, GATE, VISION_PHONE_ZYSY, SWIPE)

fun Context.isTimeZoneAuto(): Boolean {
    return try {
        val value = Settings.Global.getInt(this.contentResolver, Settings.Global.AUTO_TIME_ZONE)
        value > 0
    } catch (e: Settings.SettingNotFoundException) {
        e.printStackTrace()
        false
    }
}

fun Context.setAutoTimeZone(auto: Boolean): Boolean {
    return Settings.Global.putInt(
        this.contentResolver,
        Settings.Global.AUTO_TIME_ZONE,
        if (auto) 1 else 0
    )
}

fun Context.isDateTimeAuto(): Boolean {
    return try {
        val value = Settings.Global.getInt(this.contentResolver, Settings.Global.AUTO_TIME)
        value > 0
    } catch (e: Settings.SettingNotFoundException) {
        e.printStackTrace()
        false
    }
}

fun Context.setAutoDateTime(auto: Boolean): Boolean {
    return Settings.Global.putInt(this.contentResolver, Settings.Global.AUTO_TIME, if (auto) 1 else 0 )
}

fun Context.queryApp(): ActivityInfo? {
    val mainIntent = Intent(Intent.ACTION_MAIN).apply { addCategory(Intent.CATEGORY_LAUNCHER) }
    packageManager.queryIntentActivities(mainIntent, 0).forEach {
        val activityInfo = it.activityInfo
        // Logs every launchable activity at error level as a diagnostic; the query is then run
        // again for the real lookup.
        Log.e("iSchool", "packageName: ${activityInfo.packageName}, name: ${activityInfo.name}, label: ${it.activityInfo.applicationInfo.loadLabel(packageManager)}")
    }

    // Returns null when no managed package has a launcher activity.
    return packageManager.queryIntentActivities(mainIntent, 0).find { MANAGED_PACKAGES.contains(it.activityInfo.packageName) }?.activityInfo
}

fun Context.killApp(packageName: String) {
    // The command runs with this app's own privileges, and any failure is only printed.
    execRuntimeProcess("am force-stop $packageName\n")
}

/**
 * Blocks the caller until the command exits. It returns the process, or null if exec itself threw;
 * the exit status is not checked here.
 */
fun Context.execRuntimeProcess(cmd: String): Process? {
    var process: Process? = null
    try {
        process = Runtime.getRuntime().exec(cmd)
        process.waitFor()
    } catch (e: Exception) {
        e.printStackTrace()
    }
    return process
}
