/*
 * Exercises the settings hub and its pages under Robolectric, logged in through StandInBackend.
 * openSettings logs in and launches from the launcher. It waits for home's 时光记, taps 设置 and waits
 * for 退出登录 before running the test body. row scrolls a row into view and taps it, and back goes
 * through the activity's back dispatcher. Saved profile and channel data are checked on screen and
 * through ApiService against the backend. The update tests publish one release through HomeArea.
 * resetUpdateFlow removes it, restores the remote data source and sets AppUpdateManager's state
 * back to Idle after every test.
 */
package com.brinobex.elderly.general.ui.settings

import android.Manifest
import android.app.Activity
import android.content.ClipboardManager
import android.content.Intent
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.performTouchInput
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.test.espresso.Espresso
import cn.velravel.common.util.MMKVUtils
import com.brinobex.elderly.backend.HomeArea
import com.brinobex.elderly.backend.StandInBackend
import com.brinobex.elderly.general.MainActivity
import com.brinobex.elderly.general.api.ApiService
import com.brinobex.elderly.general.app.AppConfig
import com.brinobex.elderly.general.testing.appComposeRule
import com.brinobex.elderly.general.testing.waitForToast
import com.brinobex.elderly.general.testing.toastsShown
import com.brinobex.elderly.general.testing.launchFromLauncher
import com.brinobex.elderly.general.testing.loginThroughBackend
import com.brinobex.elderly.general.testing.resetAppState
import com.brinobex.elderly.general.testing.waitForApp
import com.brinobex.elderly.general.testing.waitForText
import com.brinobex.elderly.general.ui.appupdate.AppUpdateDataSource
import com.brinobex.elderly.general.ui.appupdate.AppUpdateManager
import com.brinobex.elderly.general.ui.appupdate.AppUpdateRemoteDataSource
import com.brinobex.elderly.general.ui.appupdate.AppUpdateUiState
import com.google.gson.JsonObject
import com.google.zxing.client.android.Intents
import kotlinx.coroutines.flow.MutableStateFlow
import java.time.LocalDate
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Settings from home's settings action, logged in on the stand-in backend. */
@RunWith(RobolectricTestRunner::class)
class SettingsFlowTest {
    @get:Rule
    val compose = appComposeRule()

    private val app get() = ApplicationProvider.getApplicationContext<android.app.Application>()
    private val backend = StandInBackend.shared

    @Before
    fun freshInstall() = resetAppState(app)

    /** A release newer than the app (107), published on the stand-in while a test runs. */
    private val release = JsonObject().apply {
        // Kept as one field so that resetUpdateFlow removes the same release the tests added.
        addProperty("version_number", "1.1.0")
        addProperty("inside_number", 110)
        addProperty("package_url", "${backend.url}/download/update.apk")
        addProperty("content", "提醒更准时")
    }

    /** The update flow is a process-wide singleton; a forced dialog can't be closed, so each test starts idle. */
    @After
    fun resetUpdateFlow() {
        HomeArea.of(backend).releases -= release
        AppUpdateManager.dataSource = AppUpdateRemoteDataSource
        // Reflection writes Idle into the private MutableStateFlow _uiState, since the manager
        // offers no reset. Renaming that field breaks this line only at run time.
        AppUpdateManager::class.java.getDeclaredField("_uiState").apply { isAccessible = true }
            .let { (it.get(AppUpdateManager) as MutableStateFlow<AppUpdateUiState>).value = AppUpdateUiState.Idle }
    }

    private fun openSettings(phone: String, block: (ActivityScenario<MainActivity>) -> Unit) {
        // Login happens before launch, so the app starts already logged in.
        loginThroughBackend(app, backend, phone)
        launchFromLauncher(app).use {
            compose.waitForText("时光记")
            compose.onNodeWithText("设置").performClick()
            compose.waitForText("退出登录")
            block(it)
        }
    }

    /**
     * Going through OnBackPressedDispatcher runs the back callbacks registered there, as a system
     * back press would.
     */
    private fun ActivityScenario<MainActivity>.back() = onActivity { it.onBackPressedDispatcher.onBackPressed() }

    /**
     * Scrolls first so the click lands on a row that is shown.
     */
    private fun row(title: String) = compose.onNodeWithText(title).performScrollTo().performClick()

    @Test
    fun settingsShowsStoredProfileAndOpensEachPage() {
        loginThroughBackend(app, backend, "15000000001")
        // Stores a profile before launch, so the hub can only show 周阿姨 by loading it from the
        // backend.
        runBlocking { ApiService.updateBasicInfo("周阿姨", 2, "1950-03-04", 11L) }
        launchFromLauncher(app).use { scenario ->
            compose.waitForText("时光记")
            compose.onNodeWithText("设置").performClick()
            compose.waitForText("周阿姨")
            // Each pair is a row title and a text only its page shows. After each page the test
            // goes back and waits for the hub before opening the next row.
            for ((title, marker) in listOf(
                "个人信息" to "保存信息", "渠道码" to "请选择渠道码", "投诉与反馈" to "问题描述",
                "联系客服" to "客服电话", "用户协议" to "用户协议",
            )) {
                row(title)
                compose.waitForText(marker)
                scenario.back()
                compose.waitForText("退出登录")
            }
        }
    }

    @Test
    fun editedProfileIsSavedAndTheHubShowsIt() = openSettings("13900000306") {
        row("个人信息")
        compose.waitForText("太极拳")
        // The name field keeps at most 10 characters.
        compose.onNode(hasSetTextAction() and hasText("新用户")).performTextReplacement("欧阳一二三四五六七八九十")
        // Confirming the date picker unchanged sets a birthday without picking one.
        row("请选择生日")
        compose.onNodeWithText("确定").performClick()
        row("女")
        row("请选择所属社区")
        compose.onNodeWithText("幸福里社区").performClick()
        // A new profile starts with the first interest (太极拳); 书法 is added from the second group.
        row("文化")
        row("书法")
        row("其他")
        // The last text field is the free-text medical history input that 其他 brings up.
        compose.onAllNodes(hasSetTextAction()).onLast().performTextInput("高血压")
        compose.onNodeWithText("保存信息").performClick()
        compose.waitForText("退出登录")
        // The hub shows the saved name cut to ten characters.
        compose.waitForText("欧阳一二三四五六七八")
        val saved = runBlocking { ApiService.getPersonalInfo() }
        assertEquals("欧阳一二三四五六七八", saved.name)
        assertEquals(2, saved.sex)
        // Picking 幸福里社区 stores agency id 12 together with the community name.
        assertEquals(12L, saved.agencyId)
        assertEquals("幸福里社区", saved.institution)
        // The starting interest first, then 书法.
        assertEquals(listOf(101, 201), saved.interestIds)
        assertEquals(listOf("高血压"), saved.medicalHistory?.other)
    }

    @Test
    fun aBirthdayYearTappedTwoRowsAwayIsTheOneChosen() = openSettings("15000000007") {
        row("个人信息")
        compose.waitForText("太极拳")
        row("请选择生日")
        compose.waitForText("选择生日")
        // The wheel opens on today; the year two rows above it is tapped.
        val today = LocalDate.now()
        // Tapping a year two rows from the selected one must select it, not just scroll the wheel.
        compose.onNodeWithText("${today.year - 2}年").performClick()
        compose.onNodeWithText("确定").performClick()
        // A substring match, because the shown date goes on past the month.
        compose.waitUntil(15000) {
            compose.onAllNodes(hasText("${today.year - 2}年${today.monthValue}月", substring = true)).fetchSemanticsNodes().isNotEmpty()
        }
    }

    @Test
    fun complaintSucceedsAfterItsWaitAndCustomerServiceDialsAndCopiesTheEmail() = openSettings("13900000308") {
        row("投诉与反馈")
        compose.waitForText("问题描述")
        compose.onAllNodes(hasSetTextAction()).onFirst().performTextInput("提醒的声音太小")
        // The submit button may sit below the fold, hence the scroll.
        compose.onNodeWithText("提交").performScrollTo().performClick()
        compose.waitForText("我们已收到您的反馈，会尽快处理")
        compose.onNodeWithText("返回设置").performClick()
        compose.waitForText("退出登录")
        row("联系客服")
        compose.waitForText("400-000-0000")
        compose.onNodeWithText("400-000-0000").performClick()
        // nextStartedActivity takes the intent Robolectric recorded for the dial tap.
        val dial = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_DIAL, dial.action)
        assertEquals("tel:400-000-0000", dial.dataString)
        compose.onNodeWithText("service@example.com").performClick()
        // Tapping the email copies it, and the first clip item must hold it unchanged.
        assertEquals("service@example.com", app.getSystemService(ClipboardManager::class.java)!!.primaryClip!!.getItemAt(0).text.toString())
    }

    @Test
    fun debugPagesListStoredKeysShowPushIdsSpeakTheTtsSampleAndClearTheCache() = openSettings("13900000307") { scenario ->
        MMKVUtils.put("settings_flow_probe", "42")
        // The probe key put just above gives the MMKV page a known entry. A long press on 设置
        // brings up the debug rows used below.
        compose.onNodeWithText("设置").performTouchInput { longClick() }
        for ((title, marker) in listOf(
            "MMKV 缓存" to "settings_flow_probe", "推送 ID" to "极光 Registration ID", "语音播报测试" to "阿里模型：qwen-audio-3.1-tts-flash",
        )) {
            // Waits for one node only, so the row click is not made while a leaving screen still
            // shows the title.
            compose.waitUntil(15000) { compose.onAllNodes(hasText(title)).fetchSemanticsNodes().size == 1 }
            row(title)
            // A lazy list composes only the rows that show: scroll it to the marker.
            compose.waitUntil(15000) {
                // Passes once the marker is composed or a scroll to it succeeds. runCatching turns
                // a failed scroll into false, so waitUntil tries again.
                compose.onAllNodes(hasText(marker)).fetchSemanticsNodes().isNotEmpty() ||
                    runCatching { compose.onNode(hasScrollToNodeAction()).performScrollToNode(hasText(marker)) }.isSuccess
            }
            // Only the TTS page starts playback. The toast list is snapshotted first so that any
            // new toast, which marks a failure, breaks the equality.
            if (title == "语音播报测试") {
                // The sample is spoken by the configured engine's stand-in; its end closes the round.
                val toasts = toastsShown()
                compose.onNodeWithText("一次性播放示例文本").performScrollTo().performClick()
                compose.waitForApp { compose.onAllNodes(hasText("状态：本轮已结束", substring = true)).fetchSemanticsNodes().isNotEmpty() }
                // A failed synthesis or playback also ends the round, but says so in a toast.
                assertEquals(toasts, toastsShown())
            }
            scenario.back()
            // This debug row shows only on the hub, so seeing it means back returned there.
            compose.waitForText("清除本地接口缓存")
        }
        row("清除本地接口缓存")
        compose.onNodeWithText("确认清除").performClick()
        // Confirming must report the cache cleared in a toast.
        compose.waitForToast("本地接口缓存已清除")
    }


    @Test
    fun channelCodeFromTheListBindsAndAScannedUnknownCodeIsRefused() = openSettings("15000000003") { scenario ->
        row("渠道码")
        // A scanned code the stand-in doesn't know is checked and refused on submit.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA)
        // With camera permission granted above, the scan button starts the scanner for a result
        // instead of asking for permission.
        compose.onNodeWithText("扫码填写").performClick()
        // Peeks without removing, so the launch is still there to be taken below.
        compose.waitForApp { scenario.nextScan() != null }
        scenario.onActivity { activity ->
            val scan = shadowOf(activity).nextStartedActivityForResult
            shadowOf(activity).receiveResult(scan.intent, Activity.RESULT_OK,
                Intent().putExtra(Intents.Scan.RESULT, "ZZ0000"))
        }
        compose.waitForText("渠道码无效")
        compose.onNodeWithText("ZZ0000").assertExists()
        // A refused code keeps 提交 disabled.
        compose.onNodeWithText("提交").assertIsNotEnabled()
        assertTrue("POST /api/elder/v2/channel/check" in backend.calls)
        // A code picked from the list binds, and settings shows it as bound.
        // The list loads on its own; the field opens it once it has come.
        compose.waitForApp {
            // While the list entry is missing, tapping the field, which still shows ZZ0000, asks
            // for the list again until it has loaded.
            if (compose.onAllNodesWithText("QD1001（王站长）").fetchSemanticsNodes().isEmpty()) compose.onNodeWithText("ZZ0000").performClick()
            compose.onAllNodesWithText("QD1001（王站长）").fetchSemanticsNodes().isNotEmpty()
        }
        compose.onNodeWithText("QD1001（王站长）").performClick()
        compose.onNodeWithText("提交").performClick()
        compose.waitForText("退出登录")
        // The bound code must be on the hub; scrolling to it fails the test if it is absent.
        compose.onNodeWithText("QD1001").performScrollTo()
        assertEquals(true, runBlocking { ApiService.getPersonalInfo() }.channelBound)
    }

    /**
     * Uses peek rather than pop, so the later nextStartedActivityForResult still finds the same
     * launch.
     */
    private fun ActivityScenario<MainActivity>.nextScan(): Intent? {
        var intent: Intent? = null
        onActivity { intent = shadowOf(it).peekNextStartedActivityForResult()?.intent }
        return intent
    }

    @Test
    fun newerVersionShowsTheUpdateDialogAndTheStoreOpens() = openSettings("15000000004") {
        HomeArea.of(backend).releases += release
        row("版本更新")
        compose.waitForText("去应用商店")
        compose.onNodeWithText("1.1.0").assertExists()
        compose.onNodeWithText("去应用商店").performClick()
        // The store button starts a VIEW intent whose data names this app's package.
        val store = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, store.action)
        assertTrue(store.dataString!!.contains(app.packageName))
    }

    @Test
    fun anInstalledBuildAtTheReleasesVersionIsUpToDate() = openSettings("15000000006") {
        HomeArea.of(backend).releases += release
        // Sets the installed build to 110, equal to the release. Both fields are set so either one
        // read by the check sees it.
        shadowOf(app.packageManager).getInternalMutablePackageInfo(app.packageName).apply {
            versionCode = 110
            longVersionCode = 110
        }
        row("版本更新")
        compose.waitForToast("当前已是最新版本")
        compose.onNodeWithText("去应用商店").assertDoesNotExist()
    }

    @Test
    fun forcedUpdateCannotBeDismissed() = openSettings("15000000005") {
        HomeArea.of(backend).releases += release
        // The version check carries no force flag, so the forced release is the stand-in's marked forced.
        AppUpdateManager.dataSource = object : AppUpdateDataSource {
            // Wraps the remote source and copies its result with forceLevel 1, so the real fetch
            // still runs.
            override suspend fun fetchUpdateInfo() = AppUpdateRemoteDataSource.fetchUpdateInfo().copy(forceLevel = 1)
        }
        row("版本更新")
        compose.waitForText("去应用商店")
        // A real back press through Espresso leaves the forced dialog showing.
        Espresso.pressBack()
        compose.waitForText("去应用商店")
        // dismissDialog returns false while the dialog is forced.
        assertEquals(false, AppUpdateManager.dismissDialog())
        compose.onNodeWithText("去应用商店").assertExists()
    }

}
