/*
 * Robolectric tests for HomeActivity as a home screen: the window and wake lock, the settings back
 * door, automatic time, starting the managed package, board-specific bar hiding, the watchdog
 * timeout and unwrapCall. Computation-scheduler timers are routed to a TestScheduler so tests
 * advance minutes on demand. setUp deletes am.log, and tearDown restores schedulers and clears the
 * board property, so each test starts from the same state.
 */
package net.caldara.launcher

import android.content.Intent
import android.content.pm.*
import android.net.Uri
import android.os.Looper
import android.provider.Settings.ACTION_SETTINGS
import android.provider.Settings.Global.*
import android.view.WindowManager.LayoutParams.FLAG_FULLSCREEN
import android.widget.TextView
import com.dornemex.anke.retrofit.unwrapCall
import io.reactivex.rxjava3.plugins.RxJavaPlugins
import io.reactivex.rxjava3.schedulers.TestScheduler
import java.io.File
import java.util.concurrent.TimeUnit.MINUTES
import okhttp3.ResponseBody.Companion.toResponseBody
import org.junit.*
import org.junit.Assert.*
import org.junit.runner.RunWith
import org.robolectric.*
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.*
import org.robolectric.shadows.ShadowStatusBarManager.*
import retrofit2.Response
import retrofit2.mock.Calls

@RunWith(RobolectricTestRunner::class)
class HomeActivityTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * Timers fire only when a test calls advanceTimeBy, so minutes pass instantly.
     */
    private val scheduler = TestScheduler()
    /**
     * The watchdog test expects the kill to leave "force-stop <package>" here, relative to the
     * working directory.
     */
    private val amLog = File("target/am.log")

    @Before
    fun setUp() {
        RxJavaPlugins.setComputationSchedulerHandler { scheduler }
        amLog.delete()
    }

    @After
    fun tearDown() {
        RxJavaPlugins.reset()
        System.clearProperty("hikvision.board")
    }

    /**
     * Registers each package as a launcher activity named <package>.Main, so
     * install("com.zxedu.gate") yields com.zxedu.gate.Main.
     */
    private fun install(vararg packages: String) = packages.forEach {
        val info = ResolveInfo().apply { activityInfo = ActivityInfo().apply { packageName = it; name = "$it.Main"; applicationInfo = ApplicationInfo() } }
        shadowOf(app.packageManager).addResolveInfoForIntent(Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER), info)
    }

    private fun launch() = Robolectric.buildActivity(HomeActivity::class.java).setup().get()

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /**
     * Reads the mask last handed to disable on the shadowed status bar service; it is 0 when
     * nothing was disabled.
     */
    private fun barFlags() = Shadow.extract<ShadowStatusBarManager>(app.getSystemService("statusbar")).disableFlags

    @Test
    fun homeScreenOpensFullScreenAndStaysOnBack() {
        val home = launch()
        assertEquals(FLAG_FULLSCREEN, home.window.attributes.flags and FLAG_FULLSCREEN)
        assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld)
        assertTrue(shadowOf(app).registeredReceivers.any { it.broadcastReceiver is WatchDogReceiver })
        assertEquals(WatchDogService::class.java.name, shadowOf(app).nextStartedService.component?.className)
        home.onBackPressed()
        assertFalse(home.isFinishing)
    }

    @Test
    fun longPressOnBackDoorOpensSettings() {
        val home = launch()
        home.findViewById<TextView>(R.id.backDorTv).performLongClick()
        val intent = shadowOf(home).nextStartedActivity
        assertEquals(ACTION_SETTINGS, intent.action)
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK, intent.flags)
    }

    @Test
    fun resumeTurnsAutomaticTimeOnFromOffOrUnset() {
        // Only AUTO_TIME_ZONE starts at 0; AUTO_TIME is left unset, and both must read 1 after
        // launch.
        putInt(app.contentResolver, AUTO_TIME_ZONE, 0)
        launch()
        assertEquals(1, getInt(app.contentResolver, AUTO_TIME_ZONE))
        assertEquals(1, getInt(app.contentResolver, AUTO_TIME))
    }

    @Test
    fun startsOnlyTheManagedAppAfterResumeAndOnInstall() {
        // A second launcher package shows that only com.zxedu.gate is chosen.
        install("com.example.other", "com.zxedu.gate")
        val home = shadowOf(launch())
        Thread.sleep(6000)
        idle()
        assertEquals("com.zxedu.gate.Main", home.nextStartedActivity.component?.className)
        // nextStartedActivity consumed the first start, so this assert needs a new start caused by
        // the package-added broadcast.
        app.sendBroadcast(Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:com.zxedu.gate")))
        idle()
        assertEquals("com.zxedu.gate.Main", home.nextStartedActivity.component?.className)
    }

    @Test
    fun hikvisionBoardOpensAdbEveryMinuteAndHidesBars() {
        System.setProperty("hikvision.board", "DS-D60")
        launch()
        scheduler.advanceTimeBy(1, MINUTES)
        // Two openAdb calls within one simulated minute.
        assertEquals(2, ShadowLog.getLogsForTag("InfoSystemApi").size)
        assertEquals(listOf("setNavigationBarEnable false", "setStatusBarEnable false"), ShadowLog.getLogsForTag("InfoDisplayApi").map { it.msg })
        // A result of 0 shows that the Hikvision path hid the bars through InfoDisplayApi instead
        // of the status bar service.
        assertEquals(0, barFlags())
    }

    @Test
    fun otherBoardsDisableBarsThroughStatusBarService() {
        launch()
        assertEquals(DISABLE_EXPAND or DISABLE_HOME or DISABLE_RECENT, barFlags())
    }

    @Test
    fun watchdogKillsTheManagedAppOnlyWhenHeartbeatStops() {
        install("com.zxedu.gate")
        launch()
        // Cleared so the next started service can come only from the heartbeat broadcast.
        shadowOf(app).clearStartedServices()
        app.sendBroadcast(Intent(WATCH_DOG_ACTION))
        idle()
        assertEquals(WatchDogService::class.java.name, shadowOf(app).nextStartedService.component?.className)
        val service = Robolectric.buildService(WatchDogService::class.java).create().startCommand(0, 1)
        // Timeline: the start at minute 0 arms a kill for minute 3. The restart at minute 2 moves
        // it to minute 5, so nothing is written at minute 4 and the force-stop appears at minute
        // 5.
        scheduler.advanceTimeBy(2, MINUTES)
        service.startCommand(0, 2)
        scheduler.advanceTimeBy(2, MINUTES)
        assertFalse(amLog.exists())
        scheduler.advanceTimeBy(1, MINUTES)
        assertEquals("force-stop com.zxedu.gate\n", amLog.readText())
    }

    @Test
    fun unwrapCallHandsTheBodyOrNullOn() {
        assertEquals(3, Calls.response("abc").unwrapCall { it?.length })
        // A 500 response gives null to the block, which returns it unchanged.
        assertNull(Calls.response(Response.error<String>(500, "".toResponseBody())).unwrapCall { it })
    }
}
