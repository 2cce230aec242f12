/*
 * Runs the toolbox shop from home under Robolectric, logged in through StandInBackend, with no
 * messaging app installed. openToolbox logs in, launches, waits out home's tap delay, taps 工具箱 and
 * waits for the product list before the test body runs. The tests check product and service
 * listings, order filtering, cancelling, the refund pre-check and applying for a refund. Results
 * are read back through ToolboxArea's per-user orders. clickSingle taps a text only once a single
 * node shows it.
 */
package com.brinobex.elderly.general.ui.toolbox

import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performScrollToIndex
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.brinobex.elderly.backend.StandInBackend
import com.brinobex.elderly.backend.ToolboxArea
import com.brinobex.elderly.general.MainActivity
import com.brinobex.elderly.general.app.AppConfig
import com.brinobex.elderly.general.testing.appComposeRule
import com.brinobex.elderly.general.testing.waitForToast
import com.brinobex.elderly.general.testing.launchFromLauncher
import com.brinobex.elderly.general.testing.loginThroughBackend
import com.brinobex.elderly.general.testing.resetAppState
import com.brinobex.elderly.general.testing.waitForApp
import com.brinobex.elderly.general.testing.waitForText
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The toolbox shop from home's toolbox action, logged in on the stand-in backend, with no WeChat app. */
@RunWith(RobolectricTestRunner::class)
class ToolboxFlowTest {
    @get:Rule
    val compose = appComposeRule()

    private val app get() = ApplicationProvider.getApplicationContext<android.app.Application>()
    private val backend = StandInBackend.shared
    /**
     * A getter, so each use builds the area from the shared backend.
     */
    private val shop get() = ToolboxArea.of(backend)

    @Before
    fun freshInstall() = resetAppState(app)

    private fun openToolbox(phone: String, block: (ActivityScenario<MainActivity>) -> Unit) {
        loginThroughBackend(app, backend, phone)
        launchFromLauncher(app).use {
            compose.waitForText("工具箱")
            // Home's bottom actions take a tap only once they have stood for half a second.
            Thread.sleep(510)
            // The 510 ms sleep above clears home's half-second delay by 10 ms.
            compose.onNodeWithText("工具箱").performClick()
            compose.waitForText("学习英语在线课程")
            block(it)
        }
    }

    /**
     * Orders of the logged-in user. The !! fails if no one is logged in.
     */
    private fun orders() = shop.ordersOf(AppConfig.userId!!.toLong())

    @Test
    fun toolboxListsProductsAndOpenedServicesAndOpensThem() = openToolbox("13900000309") { scenario ->
        compose.onNode(hasScrollToIndexAction()).performScrollToNode(hasText("名医在线问诊咨询"))
        // Reaching both products shows that both are listed. Scrolling back to index 0 brings the
        // opened services into view.
        compose.onNode(hasScrollToIndexAction()).performScrollToNode(hasText("四姑娘山1日游纯玩团"))
        compose.onNode(hasScrollToIndexAction()).performScrollToIndex(0)
        // Opened: the seed's service and those of the two paid products.
        compose.onNodeWithText("学识课堂").assertExists()
        compose.onNodeWithText("回忆录定制").assertExists()
        compose.onNodeWithText("英语课堂").performClick()
        // An H5 service opens in the app's web page, titled with its product's name.
        compose.waitUntil(15000) { compose.onAllNodes(hasText("我的服务")).fetchSemanticsNodes().isEmpty() }
        // The web page is up once the services heading is gone; its title is the product name.
        compose.onNodeWithText("学习英语在线课程").assertExists()
        scenario.onActivity { it.onBackPressedDispatcher.onBackPressed() }
        compose.waitForText("学识课堂")
        compose.onNodeWithText("学识课堂").performClick()
        // This service needs an app that is not installed, so it gives a toast instead of opening.
        compose.waitForToast("未安装微信")
    }

    @Test
    fun ordersFilterCancelAnUnpaidOrderAndOpenItsDetail() = openToolbox("13700000003") {
        compose.onNodeWithText("我的订单").performClick()
        compose.waitForText("待付款")
        // The text also labels order cards; index 0 is taken as the filter tab.
        compose.onAllNodesWithText("已完成")[0].performClick()
        // The completed filter must hide the trip order and keep the course.
        compose.waitUntil(15000) { compose.onAllNodes(hasText("四姑娘山1日游纯玩团")).fetchSemanticsNodes().isEmpty() }
        compose.waitForText("学习英语在线课程")
        compose.onNodeWithText("全部").performClick()
        // Only one order in this seed is unpaid, so only one cancel button is expected.
        compose.clickSingle("取消订单")
        compose.onNodeWithText("确定取消").performClick()
        compose.waitForText("已取消")
        // The first stored order is taken as the one just cancelled.
        val cancelled = orders().first()
        assertEquals(ToolboxArea.CANCELLED, cancelled["status"].asInt)
        compose.onNodeWithText("四姑娘山1日游纯玩团").performClick()
        compose.waitForText("订单详情")
        compose.waitForText("已取消")
        compose.waitForText(cancelled["order_number"].asString)
    }

    @Test
    fun refundPreCheckRefusesWithNoticeOrAppliesWithReasonAndShowsDetail() = openToolbox("13700000004") {
        compose.onNodeWithText("我的订单").performClick()
        // The first refund button belongs to an order that is refused with a notice. The second
        // applies for a refund.
        compose.waitForText("申请退款")
        // Newest first: the memoir order (not refundable), then the course.
        compose.onAllNodesWithText("申请退款")[0].performScrollTo().performClick()
        compose.waitForText("服务已开始制作，暂不支持退款")
        compose.onNodeWithText("我知道了").performClick()
        compose.onAllNodesWithText("申请退款")[1].performScrollTo().performClick()
        compose.waitForText("提交申请")
        compose.onNodeWithText("买错了").performClick()
        // The remark takes 200 characters at most; the 201st is refused.
        compose.onNode(hasSetTextAction()).performTextInput("好".repeat(200))
        // After 200 characters the counter reads 200/200. One more character leaves it at 200/200,
        // so the extra one was dropped.
        compose.waitForText("200/200")
        compose.onNode(hasSetTextAction()).performTextInput("多")
        compose.waitForText("200/200")
        compose.clickSingle("提交申请")
        compose.waitForText("退款审核中")
        compose.onNodeWithText("原路返回").assertExists()
        // The course order, product 101, is now refunding and keeps the full 200-character remark.
        val course = orders().first { it["product_id"].asLong == 101L }
        assertEquals(ToolboxArea.REFUNDING, course["status"].asInt)
        assertEquals("好".repeat(200), course["refund"].asJsonObject["remark"].asString)
    }

    /** Clicks [text] once it stands on one node only (a screen being left may still show it). */
    private fun ComposeTestRule.clickSingle(text: String) {
        // Waits until exactly one node shows the text, so the click does not hit a copy on a
        // screen being left.
        waitUntil(15000) { onAllNodes(hasText(text)).fetchSemanticsNodes().size == 1 }
        onNodeWithText(text).performClick()
    }

}
