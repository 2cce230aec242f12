/*
 * Drives the background work the app runs once logged in, against the shared StandInBackend:
 * ReminderManager's sync and one-second scheduler, push taps through ElderlyJPushReceiver,
 * WeChat's share response through WXEntryActivity, and GlobalLocationManager's fix reaching the
 * chat request. Reminders are added per phone number, and each test uses its own number. Time
 * moves through tickUntil, which advances the main looper and sleeps in step. Robolectric only
 * records the activities the app starts, so tests pull those intents from the shadow application
 * and launch them with ActivityScenario.
 */
package com.brinobex.elderly.general.app

import android.Manifest
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.location.Location
import android.location.LocationManager
import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTouchInput
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import cn.jpush.android.api.JPushInterface
import com.brinobex.elderly.backend.StandInBackend
import com.brinobex.elderly.general.location.GlobalLocationManager
import com.brinobex.elderly.general.push.ElderlyJPushReceiver
import com.brinobex.elderly.general.reminder.ReminderActivity
import com.brinobex.elderly.general.share.WeChatShareManager
import com.brinobex.elderly.general.reminder.ReminderListActivity
import com.brinobex.elderly.general.reminder.ReminderManager
import com.brinobex.elderly.general.voice.TTSManager
import com.brinobex.elderly.general.testing.appComposeRule
import com.brinobex.elderly.general.testing.launchFromLauncher
import com.brinobex.elderly.general.testing.loginThroughBackend
import com.brinobex.elderly.general.testing.resetAppState
import com.brinobex.elderly.general.testing.waitForApp
import com.brinobex.elderly.general.testing.waitForText
import com.brinobex.elderly.general.ui.home.HomeViewModel
import com.brinobex.elderly.general.wxapi.WXEntryActivity
import com.tencent.mm.opensdk.modelbase.BaseResp
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX
import com.tencent.mm.opensdk.openapi.IWXAPI
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler
import com.tencent.mm.opensdk.openapi.WXAPIFactory
import java.lang.reflect.Proxy
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.ZoneId
import java.util.concurrent.TimeUnit
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper

/** Background jobs from the app's start against the stand-in: reminders, push taps, WeChat's share result, location. */
@RunWith(RobolectricTestRunner::class)
class BackgroundJobsTest {
    @get:Rule
    val compose = appComposeRule()

    private val app get() = ApplicationProvider.getApplicationContext<android.app.Application>()
    /**
     * One backend serves every test in the run; data stays apart only because each test logs in a
     * different phone number.
     */
    private val backend = StandInBackend.shared

    /**
     * ReminderManager's one-second loop lives on the main looper, which Robolectric empties after
     * each test: the loop a previous test started is stopped so this test's start runs a new one.
     */
    @Before
    fun freshInstall() {
        resetAppState(app)
        ReminderManager::class.java.declaredFields.forEach { field ->
            field.isAccessible = true
            // Fields are matched by name through reflection, and a field with any other name is
            // skipped silently, so renaming one of these in ReminderManager leaves the old loop's
            // state in place for the next test.
            when (field.name) {
                "pollJob" -> (field.get(ReminderManager) as? kotlinx.coroutines.Job)?.cancel()
                "initialized" -> field.set(ReminderManager, false)
                "lastOwner" -> field.set(ReminderManager, null)
            }
        }
    }

    /** Logged in with consent stored, as the app starts then: App.onCreate starts the background services. */
    private fun startLoggedIn(phone: String) {
        loginThroughBackend(app, backend, phone)
        PrivacySdkInitializer.initialize(app)
    }

    /** Lets [seconds] of the scheduler's one-second ticks pass, stopping once [done] holds. */
    private fun tickUntil(seconds: Int = 15, done: () -> Boolean) {
        // With the default 15 s this is 60 rounds. Each round advances the main looper by 250 ms
        // and also sleeps 250 ms of real time, so work on other threads gets time to finish
        // between rounds.
        repeat(seconds * 4) {
            if (done()) return
            ShadowLooper.idleMainLooper(250, TimeUnit.MILLISECONDS)
            Thread.sleep(250)
        }
        // One last check after the final round; if done still fails here, the test fails.
        assertTrue(done())
    }

    private fun ids() = ReminderManager.taskList.map { it.id }

    /**
     * nextStartedActivity removes each intent it returns and gives null once none are left, so one
     * call drains every start recorded so far and a later call sees only newer starts.
     */
    private fun startedActivities() = generateSequence { shadowOf(app).nextStartedActivity }.toList()

    @Test
    fun syncedReminderComingDueOpensReminderActivityAndIsSpoken() {
        val phone = "15000000011"
        startLoggedIn(phone)
        // Taken in Asia/Shanghai, cut to whole seconds and set 3 s ahead, so the reminder falls
        // due well inside tickUntil's 15 s.
        val at = LocalDateTime.now(ZoneId.of("Asia/Shanghai")).withNano(0).plusSeconds(3)
        val id = backend.reminders.add(phone, "该量血压了", at)
        ReminderManager.requestSync(app)
        var opened: Intent? = null
        tickUntil {
            // The found intent is kept in opened because startedActivities drains the queue, and a
            // later round would not see it again.
            opened = opened ?: startedActivities().firstOrNull { it.component?.className == ReminderActivity::class.java.name }
            opened != null
        }
        assertTrue(id in ids())
        // Robolectric only records the start, so the recorded intent is launched here to render
        // the page.
        ActivityScenario.launch<ReminderActivity>(opened!!).use {
            compose.waitForText("该量血压了")
            // Spoken in the reminder's own voice (the stand-in's reminders carry one).
            tickUntil { TTSManager.speakingState.value }
        }
    }

    @Test
    fun reminderPageShowsTheServersTimeOverTheOneItWasOpenedWith() {
        val phone = "15000000016"
        startLoggedIn(phone)
        val id = backend.reminders.add(phone, "吃降压药", LocalDate.now(ZoneId.of("Asia/Shanghai")).plusDays(1).atTime(8, 30))
        // The intent carries 07:00 while the backend holds 08:30 tomorrow, so the page has to show
        // the backend's time.
        ActivityScenario.launch<ReminderActivity>(ReminderActivity.intent(app, listOf("吃降压药"), "07:00", "", id, AppConfig.userId)).use {
            // Substring matching lets the time be found inside a longer label.
            compose.waitUntil(15000) { compose.onAllNodes(hasText("08:30", substring = true)).fetchSemanticsNodes().isNotEmpty() }
            compose.onNode(hasText("07:00", substring = true)).assertDoesNotExist()
        }
    }

    @Test
    fun reminderRemovedOnTheServerIsUnscheduledOnTheNextSync() {
        val phone = "15000000012"
        startLoggedIn(phone)
        // Two days ahead, so it never falls due while the test runs.
        val id = backend.reminders.add(phone, "复诊", LocalDateTime.now().plusDays(2))
        ReminderManager.requestSync(app)
        tickUntil { id in ids() }
        backend.reminders.remove(phone, id)
        ReminderManager.requestSync(app)
        tickUntil { id !in ids() }
        // The account starts with two reminders, as
        // reminderListFromTheDebugHubShowsWhatIsScheduled also expects: 2 plus the added one makes
        // 3, and the removal brings the count back to 2.
        assertEquals(2, ReminderManager.taskList.size)
    }

    @Test
    fun reminderListFromTheDebugHubShowsWhatIsScheduled() {
        startLoggedIn("15000000013")
        tickUntil { ids().size == 2 }
        launchFromLauncher(app).use {
            compose.waitForText("时光记")
            compose.onNodeWithText("设置").performClick()
            compose.waitForText("退出登录")
            // A long click on 设置 opens the debug hub that lists 我的提醒, and performScrollTo brings
            // that entry on screen before the click.
            compose.onNodeWithText("设置").performTouchInput { longClick() }
            compose.onNodeWithText("我的提醒").performScrollTo().performClick()
        }
        // first throws if no ReminderListActivity start was recorded, which fails the test.
        val list = startedActivities().first { it.component?.className == ReminderListActivity::class.java.name }
        ActivityScenario.launch<ReminderListActivity>(list).use {
            compose.waitForText("吃降压药")
            compose.waitForText("散步半小时")
        }
    }

    /**
     * Builds the intent a notification tap delivers, with the JSON under EXTRA_EXTRA, and hands it
     * straight to the receiver without any push service.
     */
    private fun tapPush(extras: String) = ElderlyJPushReceiver().onReceive(app,
        Intent(JPushInterface.ACTION_NOTIFICATION_OPENED).putExtra(JPushInterface.EXTRA_EXTRA, extras))

    @Test
    fun tappedMessagePushOpensTheMessageDetail() {
        loginThroughBackend(app, backend, "13900000204")
        launchFromLauncher(app).use {
            compose.waitForText("时光记")
            tapPush("""{"message_id":"77"}""")
            compose.waitForText("消息详情")
        }
    }

    @Test
    fun tappedReminderPushOpensTheReminder() {
        val phone = "13900000207"
        startLoggedIn(phone)
        val id = backend.reminders.add(phone, "该测血糖了", LocalDateTime.now().plusDays(1))
        launchFromLauncher(app).use {
            compose.waitForText("时光记")
            tapPush("""{"type":1,"reminder_id":$id}""")
            var opened: Intent? = null
            tickUntil {
                opened = opened ?: startedActivities().firstOrNull { it.component?.className == ReminderActivity::class.java.name }
                opened != null
            }
            ActivityScenario.launch<ReminderActivity>(opened!!).use { compose.waitForText("该测血糖了") }
        }
    }

    @Test
    fun tappedFailedFamilyGenerationPushShowsTheFailureOnHome() {
        loginThroughBackend(app, backend, "13900000206")
        launchFromLauncher(app).use {
            compose.waitForText("时光记")
            // Settings is opened first, so seeing 时光记 again at the end shows that the tap brought
            // the user back to home.
            compose.onNodeWithText("设置").performClick()
            compose.waitForText("退出登录")
            tapPush("""{"type":"family_generate","status":3}""")
            compose.waitForText("形象生成没有成功，请更换照片后重新生成。")
            compose.waitForText("时光记")
        }
    }

    @Test
    @Config(shadows = [WeChatApp::class], instrumentedPackages = ["com.tencent.mm.opensdk.openapi"])
    fun albumShareConfirmedByWeChatIsReported() {
        // The share manager keeps the WeChat api an earlier test made: this test's WeChat app answers.
        WeChatShareManager::class.java.getDeclaredField("api").apply { isAccessible = true }.set(null, null)
        // Cleared so that the wait on sent below ends only on this test's own share request.
        WeChatApp.sent = null
        loginThroughBackend(app, backend, "13900000205")
        launchFromLauncher(app).use {
            compose.waitForText("时光记")
            compose.waitForIdle()
            compose.onNodeWithText("活动").performClick()
            compose.onNodeWithContentDescription("精彩瞬间，查看相册").performClick()
            // A team's album: the monthly album's count is another test's.
            compose.waitForText("夕阳红合唱团风采")
            // The album list is scrolled to the team's entry before the click, since the entry may
            // lie outside the items on screen.
            compose.onNode(hasScrollToIndexAction()).performScrollToNode(hasText("夕阳红合唱团风采"))
            compose.onNodeWithText("夕阳红合唱团风采").performClick()
            compose.waitForText("大合影")
            compose.onNodeWithText("分享").performClick()
            compose.onNodeWithText("微信好友").performClick()
            compose.waitForApp { WeChatApp.sent != null }
            // Calls are counted here, so the check below looks only at calls made after WeChat's
            // response.
            val before = backend.calls.size
            // WeChat answers the share it was sent: done.
            val resp = SendMessageToWX.Resp().apply { errCode = BaseResp.ErrCode.ERR_OK; transaction = WeChatApp.sent }
            // create runs the activity's onCreate with the response's bundle as extras. The
            // shadowed api's handleIntent rebuilds a SendMessageToWX.Resp from those extras and
            // passes it to the handler's onResp, carrying the transaction the request was sent
            // with.
            Robolectric.buildActivity(WXEntryActivity::class.java, Intent().putExtras(Bundle().also(resp::toBundle))).create()
            compose.waitForApp { "POST /api/elder/v3/share/report" in backend.calls.drop(before) }
            // Going back returns to the album list, whose label should now count the share.
            it.onActivity { activity -> activity.onBackPressedDispatcher.onBackPressed() }
            compose.waitForText("1 张照片 · 转发 1次")
        }
    }

    /** The WeChat app: installed, takes every request, and hands back the share response in the intent it returns. */
    @Implements(WXAPIFactory::class)
    class WeChatApp {
        companion object {
            /**
             * Transaction of the last SendMessageToWX.Req passed to sendReq; null until a share is
             * sent.
             */
            var sent: String? = null
            /**
             * Answers by method name. Any other method that returns a primitive boolean gets
             * false, because null there would fail on unboxing; all other methods get null.
             */
            private val api = Proxy.newProxyInstance(IWXAPI::class.java.classLoader, arrayOf(IWXAPI::class.java)) { _, method, args ->
                when (method.name) {
                    "isWXAppInstalled", "registerApp" -> true
                    "sendReq" -> true.also { sent = (args[0] as SendMessageToWX.Req).transaction }
                    "handleIntent" -> true.also {
                        (args[1] as IWXAPIEventHandler).onResp(SendMessageToWX.Resp((args[0] as Intent).extras))
                    }
                    else -> if (method.returnType == java.lang.Boolean.TYPE) false else null
                }
            } as IWXAPI

            /**
             * Returns the same proxy for every context and appId and ignores checkSignature.
             */
            @JvmStatic
            @Implementation
            fun createWXAPI(context: Context, appId: String?, checkSignature: Boolean): IWXAPI = api
        }
    }
    @Test
    fun deviceLocationIsWhatTheLocationManagerYieldsAndReachesTheChat() {
        loginThroughBackend(app, backend, "15000000015")
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
        val manager = app.getSystemService(LocationManager::class.java)
        // Enabling the network provider and simulating a fix gives the shadow LocationManager a
        // last known location for that provider.
        shadowOf(manager).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true)
        shadowOf(manager).simulateLocation(Location(LocationManager.NETWORK_PROVIDER).apply {
            latitude = 30.27
            longitude = 120.15
            time = System.currentTimeMillis()
        })
        GlobalLocationManager.refreshNow(app)
        // Waits on latitude alone for the refresh to land; longitude is checked exactly below.
        tickUntil { GlobalLocationManager.snapshot()?.latitude == 30.27 }
        val location = GlobalLocationManager.snapshot()!!
        assertEquals(120.15, location.longitude, 0.0)
        // The host's geocoder knows no address: the city is the code's fallback.
        assertEquals("未知城市", location.city)
        // The chat's next turn carries it.
        launchFromLauncher(app).use { scenario ->
            compose.waitForText("按住说话")
            // Feeds text straight to the screen's own HomeViewModel, skipping recording and
            // recognition.
            scenario.onActivity { ViewModelProvider(it)[HomeViewModel::class.java].handleRecognizedText("今天天气怎么样") }
            // lastBodies keeps the last request body for each path, and lat is compared through
            // its string form.
            compose.waitForApp { backend.lastBodies["/api/v1/chat/stream"]?.get("lat")?.toString() == "30.27" }
        }
        // getValue throws if no chat request was recorded; lng has to arrive unchanged.
        assertEquals(120.15, backend.lastBodies.getValue("/api/v1/chat/stream")["lng"].asDouble, 0.0)
    }
}
