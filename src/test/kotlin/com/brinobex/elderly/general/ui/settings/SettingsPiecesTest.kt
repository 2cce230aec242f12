/*
 * Plain JUnit tests, with no Android runtime, of the functions behind settings.
 * buildSettingsSections is checked for the channel code row's trailing text. toProfileInfoDraft is
 * checked with buildProfileMedicalHistoryOptions for splitting medical history into known and
 * other parts. AppUpdatePolicy.evaluate is checked for the forced case.
 */
package com.brinobex.elderly.general.ui.settings

import com.brinobex.elderly.general.api.ElderProfileData
import com.brinobex.elderly.general.api.MedicalHistoryData
import com.brinobex.elderly.general.ui.appupdate.AppUpdateCheckSource
import com.brinobex.elderly.general.ui.appupdate.AppUpdateDecisionReason
import com.brinobex.elderly.general.ui.appupdate.AppUpdateInfo
import com.brinobex.elderly.general.ui.appupdate.AppUpdatePolicy
import com.brinobex.elderly.general.ui.profile.ProfileInstitutionOption
import com.brinobex.elderly.general.ui.profile.buildProfileMedicalHistoryOptions
import com.brinobex.elderly.general.ui.profile.toProfileInfoDraft
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

/** Pure pieces behind the settings hub, the profile page and the update check. */
class SettingsPiecesTest {
    /**
     * Fifteen positional labels. Their order must match SettingsStrings' parameters.
     */
    private val strings = SettingsStrings(
        "使用帮助", "视频教程", "个人资料", "我的团队", "个人信息", "其他", "渠道码", "版本更新",
        "个性化推荐", "说明", "用户协议", "隐私政策", "注销账号", "投诉与反馈", "联系客服",
    )

    /**
     * Builds the sections with 已填写 as the fallback text and picks the channel code row. first
     * throws if there is none.
     */
    private fun channelTrailing(state: SettingsUiState): String? =
        buildSettingsSections(strings, state, "已填写")
            .flatMap { it.items }
            .first { it.type == SettingsItemType.ChannelCode }
            .trailingText

    @Test
    fun channelCodeRowShowsCodeOnlyWhenBound() {
        // Bound with a code shows the code. Bound without one shows the fallback. Not bound shows
        // nothing, even if a code is held.
        assertEquals("AB12", channelTrailing(SettingsUiState(channelCodeText = "AB12", isBound = true)))
        assertEquals("已填写", channelTrailing(SettingsUiState(channelCodeText = null, isBound = true)))
        assertNull(channelTrailing(SettingsUiState(channelCodeText = "AB12", isBound = false)))
    }

    @Test
    fun profileDraftSplitsKnownAndOtherMedicalHistory() {
        val options = buildProfileMedicalHistoryOptions(listOf("高血压", "糖尿病"))
        val draft = ElderProfileData(
            name = " 张三 ",
            sex = 1,
            birthday = "1950-01-02",
            agencyId = 7L,
            medicalHistory = MedicalHistoryData(label = listOf("高血压", "痛风"), other = listOf("哮喘")),
        ).toProfileInfoDraft(listOf(ProfileInstitutionOption(7L, "阳光社区")), options)
        assertEquals("张三", draft.name)
        assertEquals("阳光社区", draft.community)
        // 高血压 is among the options and maps to its disease id. 痛风 is not, so it turns on the other
        // choice.
        assertEquals(setOf("disease:高血压", "other"), draft.selectedMedicalHistoryIds)
        // The unknown label comes first, then the stored other entries, joined by 、.
        assertEquals("痛风、哮喘", draft.otherMedicalHistory)
    }

    @Test
    fun updateBelowMinimumIsForced() {
        val info = AppUpdateInfo(
            latestVersionName = "1.1.0",
            latestVersionCode = 110,
            apkUrl = "https://example.com/a.apk",
            minSupportedVersionCode = 108,
        )
        // Installed 107 is below the minimum of 108, so the decision is a forced update even for a
        // manual check from settings.
        val decision = AppUpdatePolicy.evaluate(107, info, "2024-01-01", null, AppUpdateCheckSource.SettingsManual)
        assertEquals(AppUpdateDecisionReason.ForceUpdate, decision.reason)
    }
}
