/*
 * Drives the home screen end to end under Robolectric. Each test logs a phone number in through
 * StandInBackend, launches MainActivity from the launcher, and then checks what Compose shows and
 * what the backend recorded. HomeArea gives this test per-user home records (selected role,
 * avatar, scene openings), a releases list and a roles outage switch. Tests that change the shared
 * releases list or the outage switch undo it in finally blocks. freshInstall clears app state, the
 * role and scene-opening stores and the stored home update-dialog date before every test.
 * homeState reads the live HomeViewModel state from the activity.
 */
package com.brinobex.elderly.general.ui.home

import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipeUp
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import cn.velravel.common.util.MMKVUtils
import com.brinobex.elderly.backend.HomeArea
import com.brinobex.elderly.backend.StandInBackend
import com.brinobex.elderly.general.MainActivity
import com.brinobex.elderly.general.app.AppConfig
import com.brinobex.elderly.general.app.DigitalRoleStore
import com.brinobex.elderly.general.app.SceneOpeningSubmitStore
import com.brinobex.elderly.general.testing.appComposeRule
import com.brinobex.elderly.general.testing.launchFromLauncher
import com.brinobex.elderly.general.testing.loginThroughBackend
import com.brinobex.elderly.general.testing.resetAppState
import com.brinobex.elderly.general.testing.waitForApp
import com.brinobex.elderly.general.testing.waitForText
import com.brinobex.elderly.general.ui.aifamily.logic.AiFamilyGuideEntryCoordinator
import com.brinobex.elderly.general.ui.appupdate.AppUpdateManager
import com.google.gson.JsonObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** Home's roles, scene opening, guide overlay and update check, from the app's start, logged in on the stand-in backend. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h780dp-xhdpi")
class HomeFlowTest {
    @get:Rule
    val compose = appComposeRule()

    /**
     * A getter, so each use asks for the application Robolectric set up for the current test.
     */
    private val app get() = ApplicationProvider.getApplicationContext<android.app.Application>()
    /**
     * One backend object is shared by all test classes, so anything a test adds to it stays there
     * unless the test removes it.
     */
    private val backend = StandInBackend.shared
    private val home = HomeArea.of(backend)

    @Before
    fun freshInstall() {
        resetAppState(app)
        DigitalRoleStore.clear()
        SceneOpeningSubmitStore.clear()
        // Removes any home update-dialog date left by an earlier test, so none is in place when
        // this test starts.
        MMKVUtils.removeKey("app_update_last_home_dialog_date")
    }

    /**
     * The !! fails the test at once if logging in left AppConfig without a user id.
     */
    private fun login(phone: String): Long {
        loginThroughBackend(app, backend, phone)
        return AppConfig.userId!!.toLong()
    }

    /**
     * onActivity runs its block on the main thread before returning, so state is set by the time
     * it is read. The activity-scoped ViewModelProvider yields the same HomeViewModel the screen
     * uses. The result is a snapshot, not a live value.
     */
    private fun ActivityScenario<MainActivity>.homeState(): HomeUiState {
        var state: HomeUiState? = null
        onActivity { state = ViewModelProvider(it)[HomeViewModel::class.java].uiState.value }
        return state!!
    }

    /**
     * Both role tests compare whole lists, so a change in the order on either side fails them.
     */
    private val roleNames = listOf("小安", "阿福", "小福", "静研")

    /**
     * Counts nodes whose text contains the given text: 0 means it is absent, and 2 or more means
     * it is shown twice.
     */
    private fun countText(text: String) =
        compose.onAllNodes(hasText(text, substring = true)).fetchSemanticsNodes().size

    @Test
    fun rolesAreShownAndASwipeSelectsTheNextRole() {
        // A phone number used by no other test keeps the per-user home record checked here apart
        // from the other tests' changes.
        val userId = login("13900000201")
        launchFromLauncher(app).use { scenario ->
            compose.waitForApp(15000) { scenario.homeState().digitalRoles.size == 4 }
            // The seed's roles, then the user's AI-family member that can chat.
            assertEquals(roleNames, scenario.homeState().digitalRoles.map { it.name })
            // Lets the role stage finish composing before the drag starts.
            compose.waitForIdle()
            // Between the title and the conversation only the stage takes the drag.
            compose.onRoot().performTouchInput { swipeUp(startY = height * 0.2f, endY = 0f) }
            // Waiting on the backend's record shows the swipe was sent, not just shown. Index 1 is
            // the second name, 阿福, and the stored avatar must follow the role.
            compose.waitForApp { home.homeOf(userId).selectedRoleId == 12 }
            assertEquals(1, scenario.homeState().selectedRoleIndex)
            assertEquals(102, home.homeOf(userId).avatarId)
        }
    }

    @Test
    fun theSceneGreetsOncePerVisitAndIsSubmittedOnce() {
        val userId = login("13900000202")
        val greeting = "您好，我是小安，今天想聊点什么？"
        // Only calls logged after this point count, which leaves out those made by login and by
        // earlier tests.
        val before = backend.calls.size
        launchFromLauncher(app).use {
            compose.waitUntil(15000) { countText(greeting) > 0 }
            // The greeting shown must also be the one the backend stored for this user under key
            // 1101.
            compose.waitForApp { home.homeOf(userId).sceneOpenings["1101"] == greeting }
            // Opening settings and going back re-enters home. That gives home a second chance to
            // greet or to submit again.
            compose.onNodeWithText("设置").performClick()
            compose.waitForText("退出登录")
            it.onActivity { activity -> activity.onBackPressedDispatcher.onBackPressed() }
            compose.waitForText("时光记")
            compose.waitForIdle()
            // After the round trip the greeting is still shown once, and the scene-opening POST
            // was sent only once since launch.
            assertEquals(1, countText(greeting))
            assertEquals(1, backend.calls.drop(before).count { call -> call == "POST /api/v1/scene-opening" })
        }
    }

    @Test
    fun theGuideOverlayShowsOnceWhenLoginAsksForIt() {
        login("13100000003")
        // Records a positive guide decision for this user before launch, which is the case in
        // which home shows the overlay.
        AiFamilyGuideEntryCoordinator.recordDecision(AppConfig.userId!!, true)
        launchFromLauncher(app).use {
            compose.waitForText("我知道了")
            compose.onNodeWithText("我知道了").performClick()
            compose.waitUntil(15000) { countText("我知道了") == 0 }
        }
        // A second launch with the same login must not show the overlay again, so its closing is
        // remembered across launches.
        launchFromLauncher(app).use {
            compose.waitForText("时光记")
            compose.waitForIdle()
            assertEquals(0, countText("我知道了"))
        }
    }

    @Test
    fun aNewerReleaseShowsTheUpdateDialogOnHome() {
        login("13100000004")
        // inside_number 108 is the value the update check compares. The package URL points at the
        // backend's own server.
        val release = JsonObject().apply {
            addProperty("version_number", "1.0.8")
            addProperty("inside_number", 108)
            addProperty("package_url", "${backend.url}/downloads/elderly-1.0.8.apk")
            addProperty("content", "修复已知问题")
        }
        home.releases += release
        // The finally block removes the release and closes AppUpdateManager's dialog even when an
        // assertion fails, since both outlive this test.
        try {
            launchFromLauncher(app).use {
                compose.waitUntil(8000) { countText("发现新版本") > 0 }
                assertTrue(countText("1.0.8") > 0)
            }
        } finally {
            home.releases -= release
            AppUpdateManager.dismissDialog()
        }
    }

    @Test
    fun anEmptyRoleListLeavesHomeWithoutRolesOrGreeting() {
        val userId = login("13100000005")
        // Emptying both the home roles and the AI-family roles leaves the roles call with nothing
        // to return.
        home.homeOf(userId).roles.clear()
        backend.aiFamily.rolesFor(userId).clear()
        val before = backend.calls.size
        launchFromLauncher(app).use { scenario ->
            compose.waitForApp { backend.calls.drop(before).any { it == "POST /api/elder/v7/digital/roles" } }
            compose.waitForText("时光记")
            compose.waitForIdle()
            assertTrue(scenario.homeState().digitalRoles.isEmpty())
            // With no role, home stores no scene opening for the user.
            assertEquals(0, home.homeOf(userId).sceneOpenings.size)
        }
    }

    @Test
    fun aFailingRolesCallKeepsTheCachedRoles() {
        login("13100000006")
        // The first launch fills the cached role list while the roles call still works.
        launchFromLauncher(app).use { scenario ->
            compose.waitForApp { scenario.homeState().digitalRoles.size == 4 }
        }
        // With the outage on, the roles call fails. The second launch must keep the four names
        // cached by the first.
        home.rolesOutage = true
        try {
            val before = backend.calls.size
            launchFromLauncher(app).use { scenario ->
                compose.waitForApp {
                    backend.calls.drop(before).any { it == "POST /api/elder/v7/digital/roles" }
                }
                compose.waitForIdle()
                assertEquals(roleNames, scenario.homeState().digitalRoles.map { it.name })
            }
        } finally {
            home.rolesOutage = false
        }
    }
}
