/*
 * Kiosk home screen that hides the system bars, keeps the screen fully awake and launches a
 * managed app five seconds after each resume. On Hikvision boards it uses the vendor display and
 * system APIs and re-enables ADB every minute; on other devices it calls disableBar. Watchdog
 * broadcasts restart WatchDogService for the activity's whole lifetime. The package-install
 * receiver is registered only between onResume and onPause, so an installed or updated package
 * triggers a launch at once. Resources taken in onCreate are released in onDestroy.
 */
package net.caldara.launcher

import android.content.BroadcastReceiver
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle
import android.os.PowerManager
import android.provider.Settings
import android.view.View
import android.view.WindowManager
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.hikvision.dmb.display.InfoDisplayApi
import com.hikvision.dmb.system.InfoSystemApi
import com.dornemex.anke.framework.disableBar
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.disposables.Disposable
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.jetbrains.anko.powerManager

class HomeActivity : AppCompatActivity() {

    companion object {
        //判断是否为海康设备 非hik会调用异常
        private var isHikDevice = true
    }

    private var disposable: Disposable? = null
    /**
     * Pending delayed launch; onPause cancels it, so leaving the screen within five seconds starts
     * nothing.
     */
    private var launchJob: Job? = null

    // 接收看门狗广播
    private val watchDogReceiver: WatchDogReceiver by lazy { WatchDogReceiver() }
    // 保持屏幕唤醒
    private val mWakeLock: PowerManager.WakeLock by lazy { powerManager.newWakeLock(PowerManager.FULL_WAKE_LOCK, this.javaClass.canonicalName) }
    // 接收app install
    private val appInstallReceiver by lazy { object : BroadcastReceiver() { override fun onReceive(context: Context?, intent: Intent?) { launchApp() } } }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        window.setFlags(
            WindowManager.LayoutParams.FLAG_FULLSCREEN,
            WindowManager.LayoutParams.FLAG_FULLSCREEN
        )
        setContentView(R.layout.activity_home)
        // Long-pressing this view opens system settings, which gives a way out of the kiosk screen
        // while back is ignored.
        findViewById<TextView>(R.id.backDorTv).setOnLongClickListener(object: View.OnLongClickListener {
            override fun onLongClick(v: View): Boolean {
                launchSetting()
                return true
            }
        })

        // Kept in the companion, so every instance shares the probe result; each onCreate probes
        // again.
        isHikDevice = isHikDevice()
        if (isHikDevice) {
            // Fires at once and then every minute on interval's default computation scheduler,
            // until onDestroy disposes the subscription.
            disposable = Observable.interval(0, 1, TimeUnit.MINUTES).subscribe { InfoSystemApi.openAdb() }
            InfoDisplayApi.setNavigationBarEnable(false)
            InfoDisplayApi.setStatusBarEnable(false)
        } else {
            disableBar()
        }
        // Acquired without a timeout, so the screen stays on until onDestroy releases the lock.
        mWakeLock.acquire()
        // 注册看门狗广播
        this.registerReceiver(watchDogReceiver, IntentFilter(WATCH_DOG_ACTION))
        // The service is started once directly; later starts come through watchDogReceiver, which
        // stays registered until onDestroy.
        WatchDogService.start(this)
    }

    override fun onResume() {
        super.onResume()
        // 开启自动时区和自动时间
        this.updateTimeZone()

        // 注册应用安装监听
        val filter = IntentFilter()
        filter.addAction(Intent.ACTION_PACKAGE_ADDED)
        filter.addAction(Intent.ACTION_PACKAGE_REPLACED)
        // Package broadcasts carry a package: data URI, so without this scheme the filter would
        // match none of them.
        filter.addDataScheme("package")
        registerReceiver(appInstallReceiver, filter)

        // 延迟启动app
        launchJob = CoroutineScope(Dispatchers.IO).launch {
            // Waits on the IO dispatcher only to sleep, then moves to the main thread to start the
            // activity.
            delay(5000)
            withContext(Dispatchers.Main) {
                launchApp()
            }
        }
    }

    override fun onPause() {
        super.onPause()
        // 反注册应用安装监听
        unregisterReceiver(appInstallReceiver)
        // Cancelling during the delay drops the launch; an activity already started is not undone.
        launchJob?.cancel()
    }

    override fun onDestroy() {
        super.onDestroy()
        unregisterReceiver(watchDogReceiver)
        disposable?.dispose()
        // Matches the single acquire made in onCreate.
        mWakeLock.release()
    }

    // 屏蔽返回键
    override fun onBackPressed() {

    }

    private fun launchApp() {
        // Does nothing when no managed app is installed. Since any package install calls this, an
        // unrelated install also relaunches the managed app.
        queryApp()?.let {
            Intent(Intent.ACTION_MAIN).apply {
                addCategory(Intent.CATEGORY_LAUNCHER)
                component = ComponentName(it.packageName, it.name)
                startActivity(this)
            }
        }
    }

    private fun isHikDevice(): Boolean {
        return try {
            // The result is ignored; any exception from the vendor API marks the device as
            // non-Hikvision.
            InfoSystemApi.getMotherboardType()
            true
        } catch (e: Exception) {
            false
        }
    }

    private fun launchSetting() {
        val intent = Intent(Settings.ACTION_SETTINGS)
        // Needed so the settings screen opens in its own task rather than on this launcher's.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        startActivity(intent)
    }

    private fun updateTimeZone() {
        // Each setting is written only when it reads as off or is missing, because the getters
        // return false for a missing setting.
        if (!isTimeZoneAuto()) { setAutoTimeZone(true) }
        if (!isDateTimeAuto()) { setAutoDateTime(true) }
    }
}
