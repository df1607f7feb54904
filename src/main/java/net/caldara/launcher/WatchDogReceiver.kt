/*
 * Restarts the watchdog service whenever the watchdog action is broadcast, passing the possibly
 * null context; other actions are ignored.
 */
package net.caldara.launcher

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

class WatchDogReceiver: BroadcastReceiver() {
    override fun onReceive(context: Context?, intent: Intent?) {
        when(intent?.action) {
            WATCH_DOG_ACTION -> { WatchDogService.start(context) }
        }
    }
}
