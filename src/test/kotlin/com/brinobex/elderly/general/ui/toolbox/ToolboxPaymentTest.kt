/*
 * Drives the toolbox purchase through Compose test actions, logged in through the shared backend.
 * A Robolectric shadow of WXAPIFactory gives the app one proxy IWXAPI. The proxy reports WeChat as
 * installed and accepts every request, and its handleIntent turns intent extras into a PayResp for
 * the handler. The test then plays WeChat's part by hand, in a fixed order: it marks the user's
 * order paid in the backend first, then starts WXPayEntryActivity with an ERR_OK PayResp bundle,
 * then waits for the success screen. The instrumentedPackages entry lets Robolectric rewrite the
 * SDK's openapi classes so that the shadow applies to them.
 */
package com.brinobex.elderly.general.ui.toolbox

import android.content.Context
import android.content.Intent
import android.os.Bundle
import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ApplicationProvider
import com.brinobex.elderly.backend.StandInBackend
import com.brinobex.elderly.backend.ToolboxArea
import com.brinobex.elderly.general.app.AppConfig
import com.brinobex.elderly.general.testing.appComposeRule
import com.brinobex.elderly.general.testing.launchFromLauncher
import com.brinobex.elderly.general.testing.loginThroughBackend
import com.brinobex.elderly.general.testing.resetAppState
import com.brinobex.elderly.general.testing.waitForText
import com.brinobex.elderly.general.wxapi.WXPayEntryActivity
import com.tencent.mm.opensdk.modelbase.BaseResp
import com.tencent.mm.opensdk.modelpay.PayResp
import com.tencent.mm.opensdk.openapi.IWXAPI
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler
import com.tencent.mm.opensdk.openapi.WXAPIFactory
import java.lang.reflect.Proxy
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

/**
 * The shop payment's success path: the test stands for the WeChat app. It takes the pay request, and once the
 * stand-in's order is marked paid it hands WeChat's pay result back through WXPayEntryActivity;
 * the app's own polling of the order then reaches the payment-success page.
 */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ToolboxPaymentTest.WeChatApp::class], instrumentedPackages = ["com.tencent.mm.opensdk.openapi"])
class ToolboxPaymentTest {
    /**
     * Compose rule from the shared test helpers; every wait and node lookup below goes through it.
     */
    @get:Rule
    val compose = appComposeRule()

    /**
     * A getter, so each use fetches the current test's Application rather than one captured when
     * the class was built.
     */
    private val app get() = ApplicationProvider.getApplicationContext<android.app.Application>()
    /**
     * A single shared backend, so anything it stores is visible to every test that uses it; this
     * test keeps to its own phone number's user.
     */
    private val backend = StandInBackend.shared

    /**
     * Runs resetAppState before each test so no earlier test's app state carries into the flow.
     */
    @Before
    fun freshInstall() = resetAppState(app)

    @Test
    fun payResultFromWeChatForAPaidOrderReachesPaymentSuccess() {
        loginThroughBackend(app, backend, "13700000011")
        // use closes whatever launchFromLauncher returns once the block ends, even if a wait
        // inside it fails.
        launchFromLauncher(app).use {
            compose.waitForText("工具箱")
            Thread.sleep(510)
            compose.onNodeWithText("工具箱").performClick()
            compose.waitForText("学习英语在线课程")
            // The product may sit below the visible part of the toolbox list, so the one node
            // offering scroll-to-index is scrolled until the product's text is composed; this
            // lookup fails if more than one node has that action.
            compose.onNode(hasScrollToIndexAction()).performScrollToNode(hasText("四姑娘山1日游纯玩团"))
            compose.onNodeWithText("四姑娘山1日游纯玩团").performClick()
            // onNodeWithText fails when several nodes match, so the wait holds until exactly one
            // "立即购买" node exists before clicking; the same holds for "立即支付" below.
            compose.waitUntil(15000) { compose.onAllNodes(hasText("立即购买")).fetchSemanticsNodes().size == 1 }
            compose.onNodeWithText("立即购买").performClick()
            compose.waitUntil(15000) { compose.onAllNodes(hasText("立即支付")).fetchSemanticsNodes().size == 1 }
            compose.onNodeWithText("立即支付").performClick()
            // Once this waiting text shows, the test expects the order to exist in the backend,
            // since the next lines read it back.
            compose.waitForText("等待微信支付返回")
            val shop = ToolboxArea.of(backend)
            // userId!! throws if the app has no logged-in user, and first() throws if the backend
            // lists no order for it.
            val order = shop.ordersOf(AppConfig.userId!!.toLong()).first()
            // The order is marked paid before the pay result is delivered, so when the app checks
            // the order after that result it already reads as paid.
            shop.markPaid(order["order_id"].asLong)
            // toBundle writes the response into the bundle's keys; the proxy's handleIntent reads
            // the same keys back with fromBundle.
            val result = Bundle().also { PayResp().apply { errCode = BaseResp.ErrCode.ERR_OK }.toBundle(it) }
            // create() runs the activity's onCreate with these extras; the proxy answers
            // handleIntent by calling onResp on the handler passed to it.
            Robolectric.buildActivity(WXPayEntryActivity::class.java, Intent().putExtras(result)).create()
            // Both the success text and the bought product's name must appear on the result page.
            compose.waitForText("支付成功")
            compose.waitForText("四姑娘山1日游纯玩团")
        }
    }

    /** The WeChat app: installed, takes every request, and hands back the response in the intent it returns. */
    @Implements(WXAPIFactory::class)
    class WeChatApp {
        companion object {
            /**
             * Methods are matched by name only. isWXAppInstalled, registerApp and sendReq answer
             * true. getWXAppSupportAPI answers Int.MAX_VALUE, so any minimum supported version is
             * met. Any other method gives false when it returns a primitive boolean, and null
             * otherwise.
             */
            private val api = Proxy.newProxyInstance(IWXAPI::class.java.classLoader, arrayOf(IWXAPI::class.java)) { _, method, args ->
                when (method.name) {
                    "isWXAppInstalled", "registerApp", "sendReq" -> true
                    "getWXAppSupportAPI" -> Int.MAX_VALUE
                    "handleIntent" -> {
                        // The intent's extras are the bundle the test built, so the decoded
                        // PayResp carries errCode ERR_OK.
                        val resp = PayResp().apply { fromBundle((args[0] as Intent).extras) }
                        (args[1] as IWXAPIEventHandler).onResp(resp)
                        // true tells the caller that the intent was handled.
                        true
                    }
                    else -> if (method.returnType == java.lang.Boolean.TYPE) false else null
                }
            } as IWXAPI

            @JvmStatic
            @Implementation
            fun createWXAPI(context: Context, appId: String?, checkSignature: Boolean): IWXAPI = api

            @JvmStatic
            @Implementation
            fun createWXAPI(context: Context, appId: String?): IWXAPI = api
        }
    }
}
