/*
 * Covers the health dashboard and its sub-flows under Robolectric. Each test signs a separate
 * phone number in through the shared StandInBackend and launches the app, then opens health
 * through openHealth or, for scanning, stays on home. Taps go through the tap extension, which
 * sleeps past the app's 500 ms click debounce and fires the OnClick semantics action, so nodes
 * below the short screen's edge still respond. Gallery and scanner results are injected by taking
 * the activity's next request for a result from its Robolectric shadow and answering it, so the
 * tap that launches the picker must come first. Backend traffic is checked by counting entries in
 * the backend's call log.
 */
package com.brinobex.elderly.general.ui.health

import android.Manifest
import android.app.Activity
import android.app.Application
import android.content.ClipData
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.graphics.Bitmap
import android.net.Uri
import androidx.compose.ui.semantics.ProgressBarRangeInfo
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.hasProgressBarRangeInfo
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.hasScrollAction
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.brinobex.elderly.backend.StandInBackend
import com.brinobex.elderly.general.MainActivity
import com.brinobex.elderly.general.testing.appComposeRule
import com.brinobex.elderly.general.testing.waitForToast
import com.brinobex.elderly.general.testing.launchFromLauncher
import com.brinobex.elderly.general.testing.loginThroughBackend
import com.brinobex.elderly.general.testing.resetAppState
import com.brinobex.elderly.general.testing.waitForApp
import com.brinobex.elderly.general.testing.waitForText
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** Health from home's health action, logged in on the stand-in backend. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h780dp-xhdpi")
class HealthFlowTest {
    @get:Rule
    val compose = appComposeRule()

    private val app get() = ApplicationProvider.getApplicationContext<Application>()
    private val backend = StandInBackend.shared

    @Before
    fun freshInstall() = resetAppState(app)

    /**
     * Returns the launched scenario so the caller can close it with use; waiting for a dashboard
     * value served by the backend shows the page has loaded before any test steps begin.
     */
    private fun openHealth(phone: String): ActivityScenario<MainActivity> {
        loginThroughBackend(app, backend, phone)
        return launchFromLauncher(app).also {
            compose.onNodeWithText("健康").tap()
            compose.waitForText("132/86")
        }
    }


    /**
     * Runs a node's click action (home's bottom actions lie below a short screen's edge); the app's
     * debounced clicks ignore a tap within 500 ms of the previous one.
     */
    private fun SemanticsNodeInteraction.tap() {
        // Sleeping 510 ms rather than 500 keeps every tap just past the debounce window, even when
        // taps come straight after one another.
        Thread.sleep(510)
        performSemanticsAction(SemanticsActions.OnClick)
    }

    /**
     * Top edge of the node in root coordinates; comparing two of them checks the on-screen order
     * of list rows, since a smaller value is higher up.
     */
    private fun top(text: String) = compose.onNodeWithText(text).fetchSemanticsNode().boundsInRoot.top

    /**
     * Counts exact matches only, so only POSTs to this path under /api/elder/ are counted; tests
     * take a count before an action and compare the difference afterwards.
     */
    private fun calls(path: String) = backend.calls.count { it == "POST /api/elder/$path" }

    /** Scrolls the page to [text], waiting while its part (the stations load on their own) comes in. */
    private fun scrollTo(text: String) = compose.waitForApp {
        // performScrollToNode throws while the target isn't composed yet, and runCatching turns
        // that into false so waitForApp retries until the text arrives. The substring match lets
        // part of a longer label serve as the target.
        runCatching { compose.onNode(hasScrollAction()).performScrollToNode(hasText(text, substring = true)) }.isSuccess
    }

    /**
     * The sort control shows once the report list screen is open, so waiting on it confirms the
     * navigation.
     */
    private fun openReportList() {
        scrollTo("体检报告分析")
        compose.onNodeWithText("体检报告分析").tap()
        compose.waitForText("按日期排序")
    }

    /** The picker's answer, as the gallery app hands [count] photos back to the launched request. */
    private fun ActivityScenario<MainActivity>.pickPhotos(count: Int, from: Int = 0) = onActivity { activity ->
        val uris = (from until from + count).map { i ->
            Uri.fromFile(File(app.cacheDir, "report-$i.jpg").apply {
                // Each picked file is a real 8x8 JPEG in the cache dir, so the app gets decodable
                // bytes when it reads the URI. File names follow the index, so from keeps a second
                // batch apart from the first.
                outputStream().use { Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, it) }
            })
        }
        // The first URI seeds the ClipData and the rest are added as items, which is the
        // multi-pick shape; count must be at least 1 or first() throws.
        val clip = ClipData.newRawUri(null, uris.first()).apply { uris.drop(1).forEach { addItem(ClipData.Item(it)) } }
        val shadow = shadowOf(activity)
        // Takes the next pending request the activity started for a result, which must be the
        // picker opened just before; receiveResult then delivers RESULT_OK with the clip to it.
        val request = shadow.nextStartedActivityForResult
        shadow.receiveResult(request.intent, Activity.RESULT_OK, Intent().apply { clipData = clip })
    }

    private fun exists(matcher: SemanticsMatcher) = compose.onAllNodes(matcher).fetchSemanticsNodes().isNotEmpty()

    /**
     * Assumes a single scrollable node on screen; onNode fails when there are none or several.
     */
    private fun scrollList(matcher: SemanticsMatcher) = compose.onNode(hasScrollAction()).performScrollToNode(matcher)

    private fun chooseFromGallery() {
        // Once photos fill the list, the add-photo tile can sit below the fold, so it is scrolled
        // into view first.
        scrollList(hasText("添加照片"))
        compose.onNodeWithText("添加照片").tap()
        compose.onNodeWithText("从相册选择").tap()
    }

    @Test
    fun dashboardShowsTheStandInsDataSpeaksTheBroadcastAndSendsConsultToTheToolbox() {
        openHealth("13600000001").use {
            compose.waitForText("您今天的血压和血氧都正常，血糖偏高，请少吃甜食，饭后散步半小时。")
            // The broadcast, glucose and abnormal-count texts are the backend's data for this
            // account; after the tap the button's label changes to stop, which shows that playback
            // started.
            compose.onNodeWithText("语音播报").tap()
            compose.waitForText("停止播报")
            compose.onNodeWithText("7.8").assertExists()
            compose.onNodeWithText("2/3 异常").assertExists()
            scrollTo("最新报告")
            compose.onNodeWithText("最新报告：解析完成").assertExists()
            compose.onNodeWithText("体检报告（12）").assertExists()
            // No consult service is opened on the stand-in, so consulting leads to the toolbox shop.
            scrollTo("立即咨询")
            compose.onNodeWithText("立即咨询").tap()
            compose.waitForText("百宝箱")
        }
    }

    @Test
    fun stationCardNavigatesWithTheMapAppAndDialsTheStation() {
        // Registers the map app's package with the shadow package manager, so the navigation
        // intent can target that package.
        shadowOf(app.packageManager).installPackage(PackageInfo().apply {
            packageName = "com.autonavi.minimap"
            applicationInfo = ApplicationInfo().apply { packageName = "com.autonavi.minimap" }
        })
        openHealth("13600000006").use { scenario ->
            scrollTo("幸福里健康驿站")
            compose.onNodeWithText("营业时间 周一至周五 08:30—17:30").assertExists()
            // Reads the next activity started from the activity, as its shadow records it; the !!
            // fails the test at once if the tap started nothing.
            fun started(): Intent {
                var intent: Intent? = null
                scenario.onActivity { intent = shadowOf(it).nextStartedActivity }
                return intent!!
            }
            compose.onNodeWithText("导航").tap()
            val route = started()
            assertEquals("com.autonavi.minimap", route.`package`)
            // Only the prefix is checked, which fixes the destination coordinates and leaves the
            // rest of the route URI open.
            assertTrue(route.dataString!!.startsWith("amapuri://route/plan/?dlat=23.1291&dlon=113.2644"))
            compose.onNodeWithText("联系驿站").tap()
            val dial = started()
            assertEquals(Intent.ACTION_DIAL, dial.action)
            // The station button dials the station's number with ACTION_DIAL, and the manager
            // button then yields a second, different tel: number.
            assertEquals("tel:02088880001", dial.dataString)
            compose.onNodeWithText("联系站长").tap()
            assertEquals("tel:13900000002", started().dataString)
        }
    }

    @Test
    fun twoUploadedPhotosCreateAReportWhoseProgressEndsInItsDetail() {
        openHealth("13600000002").use { scenario ->
            val statusCalls = calls("v2/health/report/status")
            openReportList()
            compose.onNodeWithContentDescription("上传体检报告").tap()
            compose.waitForText("开始分析")
            chooseFromGallery()
            scenario.pickPhotos(2)
            // The second photo's description appears once both picked photos have joined the list.
            compose.waitUntil(15000) { exists(hasContentDescription("体检报告照片2")) }
            // Both photos are on the stand-in's OSS once no photo shows a spinner or a retry.
            compose.waitUntil(15000) {
                // Both must hold at the same moment: no indeterminate progress bar and no retry
                // label.
                !exists(hasProgressBarRangeInfo(ProgressBarRangeInfo.Indeterminate)) && !exists(hasText("上传失败，点击重试"))
            }
            compose.onNodeWithText("开始分析").tap()
            compose.waitForText("正在深度分析中...")
            // Waits 20 s rather than 15, because the analysis is polled until the backend reports
            // it done before the detail screen opens.
            compose.waitUntil(20_000) { exists(hasText("健康档案")) }
            compose.waitForText("本次体检多数指标在正常范围，空腹血糖偏高。")
            // Requiring at least four status calls means the detail has to be reached through
            // repeated polling, not through one answer.
            assertTrue(calls("v2/health/report/status") - statusCalls >= 4)
            // The detail shows the uploaded photos, fetched back from the bucket.
            compose.waitUntil(15000) { exists(hasContentDescription("\u539f\u59cb\u62a5\u544a\u5355\u56fe\u7247")) }
        }
    }

    @Test
    fun anEleventhPhotoIsRefusedWithTheLimitMessage() {
        openHealth("13600000003").use { scenario ->
            openReportList()
            compose.onNodeWithContentDescription("上传体检报告").tap()
            chooseFromGallery()
            scenario.pickPhotos(9)
            // The scroll is polled because the ninth tile appears only after the picked files are
            // processed.
            compose.waitUntil(15000) { runCatching { scrollList(hasContentDescription("体检报告照片9")) }.isSuccess }
            chooseFromGallery()
            // Nine photos are already in and the limit is ten, so one photo of this pair fits and
            // the other brings up the limit toast.
            scenario.pickPhotos(2, from = 9)
            compose.waitForToast("最多上传10张照片")
            scrollList(hasContentDescription("体检报告照片10"))
            scrollList(hasText("添加照片"))
            // Scrolled to the end of the list, no eleventh photo may exist.
            assertTrue(!exists(hasContentDescription("体检报告照片11")))
        }
    }

    @Test
    fun reportListPagesSortsAndOffersReUploadForAFailedAnalysis() {
        openHealth("13600000004").use {
            openReportList()
            compose.waitForText("历史分析记录(12)")
            // Newest first: page one ends with March; January comes with the second page.
            compose.waitForText("2026年11月28日体检报告分析")
            scrollList(hasText("2026年03月03日体检报告分析"))
            // Scrolling to the last March row reaches the end of page one, which makes the list
            // load the next page; runCatching keeps polling until January has arrived.
            compose.waitUntil(15000) { runCatching { scrollList(hasText("2026年01月08日体检报告分析")) }.isSuccess }
            // February sitting above January confirms newest-first order across the page boundary.
            assertTrue(top("2026年02月14日体检报告分析") < top("2026年01月08日体检报告分析"))
            scrollList(hasText("按日期排序"))
            compose.onNodeWithText("按日期排序").tap()
            // Oldest first after the sort: January leads page one.
            compose.waitUntil(15000) {
                // Sorting reloads the list, so the wait covers both rows and the comparison below
                // sees them composed.
                runCatching { scrollList(hasText("2026年01月08日体检报告分析")) }.isSuccess && exists(hasText("2026年02月14日体检报告分析"))
            }
            assertTrue(top("2026年01月08日体检报告分析") < top("2026年02月14日体检报告分析"))
            scrollList(hasText("照片模糊", substring = true))
            // The failed report is found by part of its failure reason; opening it shows the
            // failure notice and an upload button that leads back to the upload screen.
            compose.onNodeWithText("照片模糊", substring = true).tap()
            compose.waitForText("报告解析失败，请重新上传")
            compose.onNodeWithText("去上传").tap()
            compose.waitForText("开始分析")
        }
    }

    @Test
    fun aScannedHealthDeviceCodeShowsItsStatus() {
        // Camera permission is granted first, so the scan action goes straight to the scanner
        // request instead of asking for it.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA)
        loginThroughBackend(app, backend, "13600000005")
        launchFromLauncher(app).use { scenario ->
            fun scan(code: String) {
                compose.onNodeWithText("扫一扫").tap()
                compose.waitForIdle()
                scenario.onActivity { activity ->
                    val shadow = shadowOf(activity)
                    val request = shadow.nextStartedActivityForResult
                    shadow.receiveResult(request.intent, Activity.RESULT_OK, Intent().putExtra("SCAN_RESULT", code))
                }
            }
            // This code belongs to a device that is in use, so the busy dialog must be dismissed
            // before the second scan.
            scan("C765432")
            compose.waitForText("设备使用中")
            compose.onNodeWithText("体重秤正在被其他人使用，请稍候。").assertExists()
            compose.onNodeWithText("我知道了").tap()
            // Counted after the first scan, so waitForApp then needs exactly one more device-scan
            // POST from scanning the second code and starting the measurement.
            val occupied = calls("v4/health/device/scan")
            scan("A123456")
            compose.waitForText("确认使用设备")
            compose.onNodeWithText("开始测量").tap()
            compose.waitForApp { calls("v4/health/device/scan") == occupied + 1 }
        }
    }
}
