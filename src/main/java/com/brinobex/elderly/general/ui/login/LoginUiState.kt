package com.brinobex.elderly.general.ui.login

/**
 * 登录页 UI 状态。
 *
 * 该状态只描述当前会话的输入和提示信息，不直接承载登录令牌等敏感数据。
 */
data class LoginUiState(
    val mobile: String = "",
    val code: String = "",
    val isSending: Boolean = false,
    val isLoggingIn: Boolean = false,
    val isCodeSent: Boolean = false,
    val countdown: Int = 60,
    val mobileError: String? = null,
    val codeError: String? = null,
    val error: String? = null,
    val loginSuccess: Boolean = false,
    val openGuideAfterLogin: Boolean = false,
    val privacyConsentGranted: Boolean = false,
    val isLoadingAgreements: Boolean = false,
    val privacyContent: String = "",
    val userAgreementContent: String = "",
    val privacyUrl: String = "https://www.vendor.example/ys.html",
    val agreementUrl: String = "https://www.vendor.example/xy.html",
    val childPrivacyUrl: String = "https://www.vendor.example/et.html",
    val agreementError: String? = null
)
