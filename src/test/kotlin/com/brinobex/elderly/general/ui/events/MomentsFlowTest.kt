/*
 * Drives the events, messages and time-record screens end to end under Robolectric. Each UI test
 * signs a phone number in through the shared StandInBackend, launches the app from the launcher,
 * waits for home, taps one home action and runs its checks while that scenario is open. The
 * @Before reset gives every test a fresh install, so login or read state left by one test doesn't
 * reach the next. Photo grids are found by the photoCell matcher rather than by text, because the
 * cells carry none of their own. One test calls buildMatchShareUrl directly, with no UI.
 */
package com.brinobex.elderly.general.ui.events

import android.provider.MediaStore
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasAnyChild
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ApplicationProvider
import com.brinobex.elderly.backend.StandInBackend
import com.brinobex.elderly.general.share.buildMatchShareUrl
import com.brinobex.elderly.general.testing.appComposeRule
import com.brinobex.elderly.general.testing.waitForToast
import com.brinobex.elderly.general.testing.launchFromLauncher
import com.brinobex.elderly.general.testing.loginThroughBackend
import com.brinobex.elderly.general.testing.resetAppState
import com.brinobex.elderly.general.testing.waitForApp
import com.brinobex.elderly.general.testing.waitForText
import com.brinobex.elderly.general.voice.TTSManager
import java.time.LocalDate
import java.time.format.DateTimeFormatter
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** Moments from home (a tall phone, so all its actions show), logged in on the stand-in: moments and albums, messages, time record. */
@Config(qualifiers = "w360dp-h1000dp-xhdpi")
@RunWith(RobolectricTestRunner::class)
class MomentsFlowTest {
    @get:Rule
    val compose = appComposeRule()

    private val app get() = ApplicationProvider.getApplicationContext<android.app.Application>()
    /**
     * The same shared instance serves every test, so seeded records such as album titles, share
     * counts and unread messages are what the assertions below expect.
     */
    private val backend = StandInBackend.shared

    @Before
    fun freshInstall() = resetAppState(app)

    /**
     * Order matters: login comes before launch so the app opens already signed in, and waiting for
     * the home title and then for idle makes sure the action text exists before it is clicked. use
     * closes the scenario after block returns, even when an assertion inside it fails.
     */
    private fun openFromHome(phone: String, action: String, block: () -> Unit) {
        loginThroughBackend(app, backend, phone)
        launchFromLauncher(app).use {
            compose.waitForText("时光记")
            compose.waitForIdle()
            compose.onNodeWithText(action).performClick()
            block()
        }
    }

    /**
     * Polls for up to 15 s until no node shows the text; used after pressing back so the next tap
     * doesn't land on a detail screen that is still leaving.
     */
    private fun gone(text: String) = compose.waitUntil(15000) { compose.onAllNodesWithText(text).fetchSemanticsNodes().isEmpty() }

    /** A tappable photo cell: clickable, with neither text nor a description of its own. */
    private val photoCell = hasClickAction() and SemanticsMatcher("has no text") {
        // Both properties must be absent, so labelled buttons or described icons that are also
        // clickable are not taken for photo cells.
        SemanticsProperties.Text !in it.config && SemanticsProperties.ContentDescription !in it.config
    }

    @Test
    fun momentsListsMonthlyAndTeamAlbumsAndATeamAlbumSavesAPhotoAndShares() = openFromHome("13900000304", "活动") {
        compose.onNodeWithContentDescription("精彩瞬间，查看相册").performClick()
        compose.waitForText("月度精彩集锦")
        // The photo count and share count come from the backend's data for this account; a change
        // there breaks this exact text.
        compose.onNodeWithText("3 张照片 · 转发 3次").assertExists()
        compose.onNodeWithText("夕阳红合唱团风采").assertExists()
        compose.onNodeWithText("银龄合唱联赛").performClick()
        compose.waitForText("大合影")
        compose.onNodeWithText("全部图片").assertExists()
        compose.onNodeWithText("大合影").performClick()
        compose.onNodeWithText("下载").performClick()
        compose.waitForToast("已保存到相册")
        // single throws when there is no insert, or more than one, into the external images
        // collection, so this also checks that the download was saved exactly once.
        val saved = shadowOf(app.contentResolver).insertStatements.single { it.uri == MediaStore.Images.Media.EXTERNAL_CONTENT_URI }
        assertTrue(saved.contentValues.getAsString(MediaStore.Images.Media.RELATIVE_PATH).startsWith("Pictures/"))
        // Sharing the album needs the WeChat app, which this device lacks.
        compose.onNodeWithText("关闭").performClick()
        // The photo viewer is closed first so that the share button found is the album page's own.
        compose.onNodeWithText("分享").performClick()
        compose.onNodeWithText("微信好友").performClick()
        compose.waitForToast("请先安装微信")
    }

    @Test
    fun aTeamAlbumsShareLinkNamesItsTeamAndMatch() {
        // Pure function check: the base URL is followed by a query with type=1, the team id as tid
        // and the match id as match_id, in that order.
        assertEquals("https://share.example?type=1&tid=301&match_id=201", buildMatchShareUrl("https://share.example", 301, 201))
    }

    @Test
    fun openingAnUnreadMessageMarksItReadAndEmptiesTheUnreadTab() = openFromHome("13900000305", "消息") {
        compose.waitForText("书法交流会报名提醒")
        // The list opens on the unread tab, so a message that is already read stays absent until
        // the all tab is chosen.
        compose.onNodeWithText("未读 2").assertExists()
        compose.onNodeWithText("体检预约通知").assertDoesNotExist()
        compose.onNodeWithText("全部").performClick()
        compose.waitForText("体检预约通知")
        compose.onNodeWithText("未读 2").performClick()
        // onFirst is used because a title can appear in more than one node. After each detail, the
        // back press and the gone wait return to the unread list before the next title is looked
        // up, and once both unread messages are opened the tab shows its empty text.
        listOf("书法交流会报名提醒", "冬季防滑安全提示").forEach { title ->
            compose.onAllNodesWithText(title).onFirst().performClick()
            compose.waitForText("消息详情")
            compose.onNodeWithContentDescription("返回").performClick()
            gone("消息详情")
        }
        compose.waitForText("暂无未读消息")
    }

    @Test
    fun aMonthlyAlbumOpensItsPhotos() = openFromHome("13500000022", "活动") {
        compose.onNodeWithContentDescription("精彩瞬间，查看相册").performClick()
        compose.waitForText("3 张照片 · 转发 3次")
        compose.onNodeWithText("3 张照片 · 转发 3次").performClick()
        compose.waitForText("本月活动风采")
        // The grid fills in asynchronously, so the test waits until at least three cells have
        // composed; tapping the first then opens the viewer at 1 of 3.
        compose.waitUntil(15000) { compose.onAllNodes(photoCell).fetchSemanticsNodes().size >= 3 }
        compose.onAllNodes(photoCell).onFirst().performClick()
        compose.waitForText("1 / 3")
    }

    @Test
    fun listeningToAMessageStartsSpeech() = openFromHome("13500000024", "消息") {
        compose.waitForText("书法交流会报名提醒")
        // useUnmergedTree lets the matcher reach a clickable inside the message card: it selects a
        // clickable node that has an ancestor with the title text as a child.
        compose.onNode(hasClickAction() and hasAnyAncestor(hasAnyChild(hasText("书法交流会报名提醒"))), useUnmergedTree = true)
            .performClick()
        // Passes once the shared TTSManager reports that it is speaking.
        compose.waitForApp { TTSManager.speakingState.value }
    }

    @Test
    fun timeRecordListsMemoriesByDateAndOpensAndSavesAVideoAndOpensAnImage() = openFromHome("13500000025", "时光记") {
        compose.waitForText("今天")
        compose.onNodeWithText("昨天").assertExists()
        compose.onNodeWithText("今天陪妈妈去公园散步，阳光很好。").assertExists()
        compose.waitUntil(15000) { compose.onAllNodesWithContentDescription("播放").fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithContentDescription("播放").performClick()
        // The expected time text is computed from the run's current date minus one day at 15:00,
        // so it stays correct whatever day the test runs.
        compose.waitForText(LocalDate.now().minusDays(1).format(DateTimeFormatter.ofPattern("yyyy年M月d日 15:00")))
        compose.onNodeWithText("分享").performClick()
        compose.onNodeWithText("保存视频").performClick()
        compose.waitForToast("视频已保存到相册")
        compose.onNodeWithContentDescription("返回").performClick()
        compose.waitUntil(15000) { compose.onAllNodes(photoCell).fetchSemanticsNodes().isNotEmpty() }
        compose.onAllNodes(photoCell).onFirst().performClick()
        // This counter is matched without spaces, unlike the album viewer's, because each text is
        // matched as that screen writes it.
        compose.waitForText("1/2")
    }
}
