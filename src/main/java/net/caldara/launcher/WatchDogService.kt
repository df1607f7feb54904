/*
 * Each start command resets a three-minute timer. If the timer fires, the package of a non-null
 * queryApp() result is passed to killApp. A sticky start and disposing on destroy keep the timer
 * tied to the service's life.
 */
package net.caldara.launcher

import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.IBinder
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.disposables.Disposable
import java.util.concurrent.TimeUnit

class WatchDogService : Service() {

    companion object {
        // 看门狗超时(分钟)
        private const val TIMEOUT = 3L

        fun start(context: Context?) {
            context?.startService(Intent(context, WatchDogService::class.java))
        }
    }

    private var disposable: Disposable? = null

    // 每次喂狗重新计时, 超时未喂狗则杀掉应用, 由launcher重新启动
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // Without disposing the previous timer, an older timer would still fire, so heartbeats
        // would not postpone the kill.
        disposable?.dispose()
        disposable = Observable.timer(TIMEOUT, TimeUnit.MINUTES).subscribe { queryApp()?.let { killApp(it.packageName) } }
        return START_STICKY
    }

    override fun onDestroy() {
        super.onDestroy()
        disposable?.dispose()
    }

    override fun onBind(intent: Intent?): IBinder? = null
}
