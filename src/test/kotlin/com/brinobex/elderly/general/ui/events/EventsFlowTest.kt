package com.brinobex.elderly.general.ui.events

import android.Manifest
import android.app.Activity
import android.content.Intent
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.brinobex.elderly.backend.StandInBackend
import com.brinobex.elderly.general.MainActivity
import com.brinobex.elderly.general.api.ApiService
import com.brinobex.elderly.general.testing.appComposeRule
import com.brinobex.elderly.general.testing.waitForToast
import com.brinobex.elderly.general.testing.launchFromLauncher
import com.brinobex.elderly.general.testing.loginThroughBackend
import com.brinobex.elderly.general.testing.resetAppState
import com.brinobex.elderly.general.testing.waitForText
import com.google.zxing.client.android.Intents
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Assume.assumeTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** Events from home (a tall phone, so all its actions show), logged in on the stand-in: event center, registration, match and ranking, scan. */
@Config(qualifiers = "w360dp-h1000dp-xhdpi")
@RunWith(RobolectricTestRunner::class)
class EventsFlowTest {
    @get:Rule
    val compose = appComposeRule()

    private val app get() = ApplicationProvider.getApplicationContext<android.app.Application>()
    private val backend = StandInBackend.shared

    @Before
    fun freshInstall() = resetAppState(app)

    private fun openEventCenter(phone: String, block: (ActivityScenario<MainActivity>) -> Unit) {
        loginThroughBackend(app, backend, phone)
        launchFromLauncher(app).use {
            tapOnHome("活动")
            compose.waitForText("活动中心")
            block(it)
        }
    }

    /** Scrolls the list that holds [text] (the feed or the recommendation strip) until it shows. */
    private fun tapOnHome(action: String) {
        // 时光记 appears once home has loaded, so the action is not tapped before home is on screen;
        // the idle wait lets pending composition finish.
        compose.waitForText("时光记")
        compose.waitForIdle()
        compose.onNodeWithText(action).performClick()
    }

    private fun showCard(text: String) = compose.waitUntil(15000) {
        val lists = compose.onAllNodes(hasScrollToNodeAction())
        // performScrollToNode throws when a list has no matching node; runCatching turns that
        // failure into false for that list.
        lists.fetchSemanticsNodes().indices.any { runCatching { lists[it].performScrollToNode(hasText(text)) }.isSuccess }
    }


    /** Home's scan action, with the camera standing in: the scanner activity hands back [text]. */
    private fun scan(scenario: ActivityScenario<MainActivity>, text: String) {
        // With the camera permission already granted, the app starts the scanner directly instead
        // of asking for it.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA)
        tapOnHome("扫一扫")
        compose.waitForIdle()
        // The scanner is replaced by answering the activity the app started for a result:
        // RESULT_OK with zxing's Intents.Scan.RESULT extra holding the text, as a real scan would
        // return it.
        scenario.onActivity { activity ->
            val shadow = shadowOf(activity)
            val started = shadow.nextStartedActivityForResult
            shadow.receiveResult(started.intent, Activity.RESULT_OK, Intent().putExtra(Intents.Scan.RESULT, text))
        }
    }

    @Test
    fun eventCenterListsTheStandInsEventsByCategory() = openEventCenter("13500000001") {
        showCard("冬季养生健康讲座")
        // The 赛事 category tab may itself be inside a scrolling row, so it is brought into view
        // before the click.
        showCard("赛事")
        compose.onNodeWithText("赛事").performClick()
        showCard("银龄合唱联赛")
        // After the filter, the lecture card from the previous category must disappear.
        compose.waitUntil(15000) { compose.onAllNodesWithText("冬季养生健康讲座").fetchSemanticsNodes().isEmpty() }
    }

    @Test
    fun registeringThroughTheFormShowsInMyRegistrationsAndCancellingRemovesIt() {
        // The profile (name, sex, birthday, community) is saved through the settings area's profile update.
        loginThroughBackend(app, backend, "13900000301")
        runBlocking {
            // The first institution in the seed's settings is used, so the profile has a community
            // bound to it and the form can be submitted.
            val institution = backend.seed["settings"].asJsonObject["institutions"].asJsonArray[0].asJsonObject
            ApiService.updateBasicInfo("张秀兰", 2, "1952-03-08", institutionId = institution["id"].asLong)
        }
        launchFromLauncher(app).use {
            tapOnHome("活动")
            showCard("冬季养生健康讲座")
            // The same title can appear more than once on home, so the first match is taken.
            compose.onAllNodesWithText("冬季养生健康讲座").onFirst().performClick()
            compose.waitForText("立即报名")
            compose.onNodeWithText("立即报名").performClick()
            // The registration form fills from the saved profile, so the name set above shows up
            // there.
            compose.waitForText("张秀兰")
            compose.onNodeWithText("《活动免责声明》").performClick()
            // The disclosure's button (the form's own line carries the same words).
            compose.onNode(hasText("我已阅读并同意") and hasClickAction()).performClick()
            compose.onNodeWithText("提交报名").performClick()
            compose.waitForText("取消报名")
            compose.onNodeWithText("冬季养生健康讲座").assertExists()
            // Checks the server side too: exactly one registration, for activity 103.
            assertEquals(listOf(103), runBlocking { ApiService.getActivityRegistrations() }.map { it.activityId })

            compose.onNodeWithText("取消报名").performClick()
            compose.onNodeWithText("确认取消").performClick()
            compose.waitUntil(15000) { compose.onAllNodesWithText("冬季养生健康讲座").fetchSemanticsNodes().isEmpty() }
            assertTrue(runBlocking { ApiService.getActivityRegistrations() }.isEmpty())
        }
    }

    @Test
    fun theFormRefusesAProfileWithoutACommunity() = openEventCenter("13900000302") {
        showCard("冬季养生健康讲座")
        compose.onAllNodesWithText("冬季养生健康讲座").onFirst().performClick()
        compose.waitForText("立即报名")
        compose.onNodeWithText("立即报名").performClick()
        // The form fills from the profile (loaded after the page opens): a new user's name only.
        compose.waitForText("新用户")
        // The first submit fails on the empty birthday, before the community is checked.
        compose.onNodeWithText("提交报名").performClick()
        compose.waitForToast("生日格式应为 YYYY-MM-DD")
        compose.onNodeWithText("女").performClick()
        // The date picker is confirmed with its preset date, which fills in the birthday.
        compose.onNodeWithText("请选择生日").performClick()
        compose.onNodeWithText("确定").performClick()
        compose.onNodeWithText("提交报名").performClick()
        compose.waitForToast("尚未绑定所属社区，请联系社区工作人员")
        assertFalse("POST /api/elder/v1/activity/register" in backend.calls)
    }

    @Test
    fun anUnknownQrTextOrTeamShowsItsMessage() {
        loginThroughBackend(app, backend, "13900000303")
        launchFromLauncher(app).use {
            scan(it, "hello")
            compose.waitForToast(app.getString(com.brinobex.elderly.general.R.string.scan_qr_invalid))
            scan(it, "https://share.example/team?tid=999")
            compose.waitForToast("队伍不存在")
        }
    }

    @Test
    fun aFullActivityOffersNoRegistration() = openEventCenter("13500000003") {
        showCard("晨练太极体验课")
        compose.onAllNodesWithText("晨练太极体验课").onFirst().performClick()
        compose.waitForText("名额已满")
        // The button for a full activity carries the text 名额已满 and is disabled.
        compose.onNodeWithText("名额已满").assertIsNotEnabled()
    }

    @Test
    fun matchDetailAndRankingShowTheTeamsWithMineMarked() {
        loginThroughBackend(app, backend, "13500000005")
        // Joining team 301 before launch gives the ranking a team of mine to mark.
        runBlocking { ApiService.submitTeamJoin(301) }
        launchFromLauncher(app).use {
            tapOnHome("活动")
            compose.waitForText("活动中心")
            compose.onNodeWithText("赛事").performClick()
            showCard("银龄合唱联赛")
            compose.onAllNodesWithText("银龄合唱联赛").onFirst().performClick()
            compose.waitForText("常青藤歌友会")
            compose.onNodeWithText("夕阳红合唱团").assertExists()
            compose.onNodeWithText("赛事附件").assertExists()
            // Going back from the match detail returns to the event center, where the 排行榜 tab is.
            it.onActivity { activity -> activity.onBackPressedDispatcher.onBackPressed() }
            compose.onNodeWithText("排行榜").performClick()
            compose.waitForText("我的团队")
            compose.onNodeWithText("滨河社区").assertExists()
            compose.onNodeWithText("阳光社区").assertDoesNotExist()
        }
    }

    @Test
    fun aScannedTeamCodePreviewsAndJoins() {
        loginThroughBackend(app, backend, "13500000006")
        launchFromLauncher(app).use {
            scan(it, "https://share.example/team?tid=302")
            compose.waitForText("夕阳红合唱团")
            compose.onNodeWithText("确认加入队伍").performClick()
            compose.waitUntil(15000) { compose.onAllNodesWithText("确认加入队伍").fetchSemanticsNodes().isEmpty() }
            // The join is checked on the server: the ranking for match 201 now reports team 302 as
            // mine.
            assertEquals(302, runBlocking { ApiService.getMatchRanking(201) }.myTeam?.teamId)
        }
    }

    @Test
    fun aScannedMatchCodeChecksInAndShowsTheSuccessDialog() {
        loginThroughBackend(app, backend, "13500000007")
        // The user joins team 303 first, so the check-in for match 201 has a team to sign in
        // under.
        runBlocking { ApiService.submitTeamJoin(303) }
        launchFromLauncher(app).use {
            scan(it, "https://share.example/signin?match_id=201")
            compose.waitForText("签到成功")
            // The success dialog is expected to show the name 常青藤歌友会.
            compose.onNodeWithText("常青藤歌友会").assertExists()
        }
    }

}
