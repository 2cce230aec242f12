package com.brinobex.elderly.general.ui.aifamily

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Looper
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isEnabled
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTouchInput
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.brinobex.elderly.backend.StandInBackend
import com.brinobex.elderly.general.MainActivity
import com.brinobex.elderly.general.api.ApiService
import com.brinobex.elderly.general.app.AiFamilyCreationStore
import com.brinobex.elderly.general.share.WeChatShareManager
import com.brinobex.elderly.general.testing.FakeAndroidKeyStore
import com.brinobex.elderly.general.testing.waitForToast
import com.brinobex.elderly.general.testing.appComposeRule
import com.brinobex.elderly.general.testing.launchFromLauncher
import com.brinobex.elderly.general.testing.loginThroughBackend
import com.brinobex.elderly.general.testing.resetAppState
import com.brinobex.elderly.general.testing.sendCode
import com.brinobex.elderly.general.testing.waitForApp
import com.brinobex.elderly.general.testing.waitForText
import com.brinobex.elderly.general.ui.home.HomeViewModel
import com.tencent.mm.opensdk.modelbase.BaseReq
import com.tencent.mm.opensdk.openapi.IWXAPI
import com.tencent.mm.opensdk.openapi.WXAPIFactory
import java.awt.image.BufferedImage
import java.io.File
import java.lang.reflect.Proxy
import java.time.Duration
import javax.imageio.ImageIO
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

/** The AI family from the app's start against the stand-in backend (seed.json "ai_family"). */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AiFamilyFlowTest {
    @get:Rule
    val compose = appComposeRule()

    private val app get() = ApplicationProvider.getApplicationContext<android.app.Application>()
    private val backend = StandInBackend.shared

    @Before
    fun freshInstall() {
        FakeAndroidKeyStore.install()
        resetAppState(app)
        AiFamilyCreationStore.clear()
        AiFamilyCreationStore.clearGenerateRequested()
    }

    private val CREATE = "POST /api/elder/v7/family/create"

    /** Logs [phone] in through the login screen, where the guide decision is made. */
    private fun loginOnScreen(phone: String) {
        compose.onNodeWithText("同意").performClick()
        val code = compose.sendCode(backend, phone)
        compose.onNodeWithText("请输入验证码").performTextInput(code)
        compose.onNodeWithText("登录/注册").performClick()
    }

    /** MainActivity opened from a generation push tap: status 2 lands on the list, 3 on home with the failure dialog. */
    private fun launchOnList(status: Int = 2): ActivityScenario<MainActivity> {
        val intent = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
            .putExtra("cn.jpush.android.EXTRA", """{"type":"family_generate","status":$status}""")
        return ActivityScenario.launch<MainActivity>(intent)
    }

    /** Home's AI亲人 action, until the list shows its unnamed draft. */
    private fun openListFromHome() {
        compose.waitForText("AI亲人")
        compose.onNodeWithText("AI亲人").performClick()
        compose.waitForText("未命名")
    }

    /** Picks [side]×[side] from the gallery, as the photo picker would hand it back; the step checks it before 下一步 is on. */
    private fun pickPhoto(scenario: ActivityScenario<MainActivity>, side: Int, action: String = "上传照片") {
        val file = File(app.cacheDir, "photo-$side.png")
        ImageIO.write(BufferedImage(side, side, BufferedImage.TYPE_INT_RGB), "png", file)
        compose.onNodeWithText(action).performClick()
        compose.onNodeWithText("从相册选择").performClick()
        scenario.onActivity { activity ->
            val request = shadowOf(activity).nextStartedActivityForResult
            shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(file)))
        }
        compose.waitForText("更换照片")
        compose.waitUntil(15000) { compose.onAllNodes(hasText("下一步") and isEnabled()).fetchSemanticsNodes().isNotEmpty() }
    }

    @Test
    fun listShowsMembersAndDraftsAndTalkReturnsHome() {
        loginThroughBackend(app, backend, "13300000001")
        launchOnList().use {
            compose.waitForText("未命名")
            val list = compose.onNode(hasScrollAction())
            list.performScrollToNode(hasText("大刚"))
            list.performScrollToNode(hasText("静研"))
            compose.onNodeWithText("去聊天").performClick()
            compose.waitForText("扫一扫")
            compose.waitForApp { "POST /api/elder/v7/family/generate/status" in backend.calls }
            // Home's stage comes up on the member, listed among the digital roles with its video scene.
            lateinit var home: HomeViewModel
            it.onActivity { activity -> home = ViewModelProvider(activity)[HomeViewModel::class.java] }
            compose.waitForApp { home.uiState.value.run { digitalRoles.getOrNull(selectedRoleIndex)?.name == "静研" } }
            home.uiState.value.run { assertTrue(digitalRoles[selectedRoleIndex].videos!!.scene!!.single().videoUrl!!.startsWith(backend.url)) }
        }
    }

    @Test
    fun guideDecisionOpensGuideAndItsCloseGoesHomeReportingTheExit() {
        launchFromLauncher(app).use {
            loginOnScreen("13300000002")
            compose.waitForText("开始创建")
            // A generation this account requested earlier is what the exit report is about.
            AiFamilyCreationStore.saveRoleId(42)
            AiFamilyCreationStore.markGenerateRequested()
            compose.onNodeWithContentDescription("关闭").performClick()
            compose.waitForText("扫一扫")
            compose.waitForApp { "POST /api/elder/v7/guide/exit" in backend.calls }
            compose.waitForApp { AiFamilyCreationStore.loadGenerateRequestedRoleId() == null }
        }
    }

    @Test
    fun buyingFromHomeWithoutWeChatEndsUnpaidWithItsMessage() {
        loginThroughBackend(app, backend, "13900000400")
        launchFromLauncher(app).use {
            compose.waitForText("AI亲人")
            compose.onNodeWithText("AI亲人").performClick()
            compose.waitForText("开始创建")
            compose.onNodeWithText("开始创建").performClick()
            compose.onNodeWithText("同意并继续").performClick()
            compose.waitForText("立即购买")
            compose.onNodeWithText("立即购买").performClick()
            compose.waitForToast("请先安装微信")
            assertTrue("POST /api/elder/v7/family/order" in backend.calls)
            // The order stays unpaid: no slot to create with, and the creation never opens.
            assertEquals(0L, runBlocking { ApiService.getFamilyProduct() }.quotaCount)
            compose.onNodeWithText("TA是您的谁？").assertDoesNotExist()
        }
    }

    @Test
    fun creationWalksEachStepUnderTheStoredRoleToThePreview() {
        loginThroughBackend(app, backend, "13900000401")
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
        launchFromLauncher(app).use { scenario ->
            openListFromHome()
            compose.onNodeWithText("未命名").performClick()
            compose.waitForText("TA是您的谁？")
            val roleId = AiFamilyCreationStore.loadRoleId()!!
            // A custom relation keeps only its first 10 characters.
            compose.onNodeWithText("其他").performScrollTo().performClick()
            compose.onNode(hasSetTextAction()).performTextInput("一二三四五六七八九十十一")
            compose.onNodeWithText("下一步").performClick()
            compose.waitForText("TA长什么样？")
            // The stand-in's audit rejects a photo whose short side is under 300 px.
            pickPhoto(scenario, 260)
            compose.onNodeWithText("下一步").performClick()
            compose.waitForText("照片审核未通过")
            compose.onNodeWithText("重新上传").performClick()
            pickPhoto(scenario, 480, "更换照片")
            compose.onNodeWithText("下一步").performClick()
            compose.waitForText("TA叫什么名字？")
            compose.onNode(hasSetTextAction()).performTextInput("小宝")
            compose.onNodeWithText("下一步").performClick()
            compose.waitForText("TA怎么称呼您？")
            compose.onNode(hasSetTextAction()).performTextInput("外婆")
            compose.onNodeWithText("下一步").performClick()
            compose.waitForText("TA今年多大了？")
            compose.onNodeWithText("下一步").performClick()
            compose.waitForText("TA是男是女？")
            compose.onNodeWithText("女").performClick()
            compose.onNodeWithText("下一步").performClick()
            // The avatar is still being generated: the voice step records a question meanwhile.
            compose.waitForText("正在生成声音")
            val creates = backend.calls.count { it == CREATE }
            compose.onNodeWithText("按住录音").performTouchInput { down(center) }
            compose.waitForText("正在聆听，松开结束")
            compose.onNodeWithText("按住录音").performTouchInput { up() }
            // The recording is uploaded and its recognised question posted to the member.
            compose.waitForApp {
                "POST /api/elder/v7/family/voice" in backend.calls && backend.calls.count { it == CREATE } > creates
            }
            // The step polls the generation every 10 s; the next poll finds the video, and its
            // preview waits until the user's next recording has stopped.
            compose.onNodeWithText("按住录音").performTouchInput { down(center) }
            compose.waitForText("正在聆听，松开结束")
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10))
            compose.waitForApp { "GET /files/avatar-$roleId.mp4" in backend.calls }
            // The video's preload ends meanwhile.
            Thread.sleep(500)
            compose.onNodeWithText("TA的形象已生成").assertDoesNotExist()
            compose.onNodeWithText("按住录音").performTouchInput { up() }
            compose.waitForText("TA的形象已生成")

            val profile = runBlocking { ApiService.getFamilyRoles() }.items.orEmpty().single { it.id == roleId }.profile!!
            assertEquals(10, profile.relation)
            assertEquals("一二三四五六七八九十", profile.relationText)
            assertTrue(profile.photoUrl!!.isNotBlank())
            assertEquals("小宝", profile.callName)
            assertEquals("外婆", profile.callRole)
            assertEquals(2, profile.gender)
        }
    }

    @Test
    fun finishingAGeneratedDraftSharesItAndWithoutWeChatSaysSo() {
        loginThroughBackend(app, backend, "13900000402")
        launchFromLauncher(app).use {
            openListFromHome()
            compose.onNode(hasScrollAction()).performScrollToNode(hasText("小芳"))
            compose.onNodeWithText("小芳").performClick()
            // Its avatar is generated: each step keeps what the draft holds, and the age step finds the video.
            for (title in listOf("TA是您的谁？", "TA长什么样？", "TA叫什么名字？", "TA怎么称呼您？", "TA今年多大了？")) {
                compose.waitForText(title)
                compose.onNodeWithText("下一步").performClick()
            }
            compose.waitForText("TA的形象已生成")
            compose.onNodeWithText("完成").performClick()
            compose.waitForToast("请先安装微信")
        }
    }

    @Test
    fun aPetIsLeftToTheButlerOnTheManualServicePage() {
        loginThroughBackend(app, backend, "13900000500")
        launchFromLauncher(app).use { scenario ->
            openListFromHome()
            compose.onNodeWithText("未命名").performClick()
            compose.waitForText("TA是您的谁？")
            compose.onNodeWithText("宠物").performScrollTo().performClick()
            compose.onNodeWithText("下一步").performClick()
            compose.waitForText("TA长什么样？")
            pickPhoto(scenario, 480)
            compose.onNodeWithText("下一步").performClick()
            // The stand-in answers a pet's generation with 42201: the step opens the butler's page.
            compose.waitForText("专属管家")
            assertTrue("POST /api/elder/v7/family/generate" in backend.calls)
        }
    }

    @Test
    @Config(shadows = [WeChatApp::class], instrumentedPackages = ["com.tencent.mm.opensdk.openapi"])
    fun contactingTheButlerWithTheCodesUnsetWeComConfigAsksWeChatNothing() {
        // The share manager keeps the WeChat api an earlier test made: this test's WeChat app answers.
        WeChatShareManager::class.java.getDeclaredField("api").apply { isAccessible = true }.set(null, null)
        WeChatApp.requests.clear()
        loginThroughBackend(app, backend, "13900000501")
        launchFromLauncher(app).use {
            openListFromHome()
            compose.onNodeWithContentDescription("管家二维码").performClick()
            // The code's corp id and link are placeholders (MissingConfig), whose toast text is blank:
            // blankj's toast shows its own "toast nothing" for it. WeChat, installed here, gets nothing.
            compose.waitForToast("toast nothing")
            assertEquals(emptyList<BaseReq>(), WeChatApp.requests)
        }
    }

    /** The WeChat app, installed and new enough for customer-service chats: it keeps each request it is sent. */
    @Implements(WXAPIFactory::class)
    class WeChatApp {
        companion object {
            val requests = mutableListOf<BaseReq>()
            private val api = Proxy.newProxyInstance(IWXAPI::class.java.classLoader, arrayOf(IWXAPI::class.java)) { _, method, args ->
                when (method.name) {
                    "isWXAppInstalled", "registerApp" -> true
                    "getWXAppSupportAPI" -> Int.MAX_VALUE
                    "sendReq" -> requests.add(args[0] as BaseReq)
                    else -> if (method.returnType == java.lang.Boolean.TYPE) false else null
                }
            } as IWXAPI

            @JvmStatic
            @Implementation
            fun createWXAPI(context: Context, appId: String?, checkSignature: Boolean): IWXAPI = api
        }
    }

    @Test
    fun generationFailedPushShowsTheFailureDialog() {
        loginThroughBackend(app, backend, "13300000005")
        launchOnList(status = 3).use {
            compose.waitForText("生成失败")
        }
    }
}
