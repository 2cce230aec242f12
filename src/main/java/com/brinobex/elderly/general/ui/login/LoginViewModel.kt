/*
 * Drives the login screen by keeping one LoginUiState in a StateFlow that every public method
 * replaces with a copy, so the UI always observes a single consistent snapshot. Privacy consent
 * comes first and gates loading the agreements. Mobile and code input is sanitized and checked as
 * the user types. sendSms requests a code and then runs a 60-second countdown that blocks
 * resending, while login validates the form, saves the login data, refreshes personal info,
 * records the AI guide decision and finally flags success.
 */
package com.brinobex.elderly.general.ui.login

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.blankj.utilcode.util.Utils
import com.brinobex.elderly.general.announcement.AnnouncementSessionStore
import com.brinobex.elderly.general.api.ApiService
import com.brinobex.elderly.general.api.AuthErrorMapper
import com.brinobex.elderly.general.app.AppConfig
import com.brinobex.elderly.general.app.PrivacyConsentManager
import com.brinobex.elderly.general.app.PrivacySdkInitializer
import com.brinobex.elderly.general.app.UmengEvents
import com.brinobex.elderly.general.push.JPushInitializer
import com.brinobex.elderly.general.ui.aifamily.logic.AiFamilyGuideEntryCoordinator
import java.util.concurrent.CancellationException
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

/**
 * Injectable so a test can pass a suspend function that succeeds or throws instead of the real
 * network call.
 */
class LoginViewModel(
    private val sendSmsRequest: suspend (String) -> Unit = ApiService::sendSms
) : ViewModel() {

    /**
     * Consent is read from PrivacyConsentManager once, at construction; after that only
     * acceptPrivacyConsent changes the flag.
     */
    private val _uiState = MutableStateFlow(
        LoginUiState(privacyConsentGranted = PrivacyConsentManager.hasConsent())
    )
    val uiState: StateFlow<LoginUiState> = _uiState.asStateFlow()

    /**
     * Set only after a successful fetch, so a failed load leaves it false and a later
     * loadAgreements call can retry.
     */
    private var agreementsLoaded = false

    /**
     * If the manager already holds consent but the state does not, grantConsent is skipped, yet
     * the state is still flagged and the SDK initialized; a second call after success returns true
     * with no side effects.
     */
    fun acceptPrivacyConsent(): Boolean {
        if (_uiState.value.privacyConsentGranted) return true
        if (!PrivacyConsentManager.hasConsent() && !PrivacyConsentManager.grantConsent()) {
            _uiState.value = _uiState.value.copy(error = "隐私授权保存失败，请重试")
            return false
        }

        _uiState.value = _uiState.value.copy(privacyConsentGranted = true)
        PrivacySdkInitializer.initialize(Utils.getApp())
        return true
    }

    /**
     * The mobile error appears only at exactly 11 characters, so partial input such as "1381234"
     * (7 characters) shows no error while typing.
     */
    fun setMobile(mobile: String) {
        val sanitizedMobile = sanitizeMobileInput(mobile)
        _uiState.value = _uiState.value.copy(
            mobile = sanitizedMobile,
            mobileError = sanitizedMobile.takeIf { it.length == 11 && !isValidMainlandMobile(it) }
                ?.let { "请输入正确的手机号" },
            error = null
        )
    }

    fun setCode(code: String) {
        _uiState.value = _uiState.value.copy(
            code = sanitizeCodeInput(code),
            codeError = null,
            error = null
        )
    }

    /**
     * Unlike setMobile, this checks regardless of length, so an empty or short number gets the
     * error once focus leaves the field.
     */
    fun onMobileFocusLost() {
        val state = _uiState.value
        _uiState.value = state.copy(
            mobileError = state.mobile.takeIf { !isValidMainlandMobile(it) }
                ?.let { "请输入正确的手机号" }
        )
    }

    fun validateFormForLogin(): Boolean {
        val state = _uiState.value
        // Returns false while a login is in flight without touching the state, which blocks
        // duplicate submissions.
        if (state.isLoggingIn) return false
        val validation = validateLoginForm(state.mobile, state.code)
        _uiState.value = state.copy(
            mobileError = validation.mobileError,
            codeError = validation.codeError,
            error = null
        )
        return validation.isValid
    }

    fun sendSms() {
        val currentState = _uiState.value
        // isCodeSent stays true until startCountdown finishes, so this also blocks resending
        // during the countdown.
        if (currentState.isSending || currentState.isCodeSent) return
        if (!isValidMainlandMobile(currentState.mobile)) {
            val message = "请输入正确的手机号"
            _uiState.value = currentState.copy(
                mobileError = message,
                error = message
            )
            return
        }
        viewModelScope.launch {
            // The state is re-read inside the coroutine so edits made after launch are kept; the
            // number sent is still the one captured before launch.
            val sendingState = _uiState.value
            _uiState.value = sendingState.copy(
                isSending = true,
                mobileError = null,
                error = null
            )
            try {
                sendSmsRequest(currentState.mobile)
                val updatedState = _uiState.value
                _uiState.value = updatedState.copy(
                    isSending = false,
                    isCodeSent = true,
                    countdown = 60,
                    error = "验证码已发送"
                )
                // 启动 60 秒倒计时
                startCountdown()
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                // Only a "422" code becomes a field error; for any other failure the message comes
                // from AuthErrorMapper, with a fallback text.
                val fieldError = if (AuthErrorMapper.errorCode(e) == "422") "请输入正确的手机号" else null
                val latestState = _uiState.value
                _uiState.value = latestState.copy(
                    isSending = false,
                    isCodeSent = false,
                    countdown = 60,
                    mobileError = if (latestState.mobile == currentState.mobile) fieldError else latestState.mobileError,
                    error = fieldError ?: AuthErrorMapper.errorMessage(e, "验证码发送失败，请稍后重试")
                )
            }
        }
    }

    fun login(agreementAccepted: Boolean) {
        // Validation runs first, so field errors show even when the agreement box is unchecked.
        if (!validateFormForLogin()) return
        // Read after validation; the mobile and code that are sent come from this snapshot.
        val currentState = _uiState.value

        if (!agreementAccepted) {
            _uiState.value = currentState.copy(
                error = "请先阅读并同意隐私政策、用户协议和儿童隐私保护声明"
            )
            return
        }

        viewModelScope.launch {
            _uiState.value = _uiState.value.copy(isLoggingIn = true, error = null)
            try {
                val registrationId = JPushInitializer.getCachedRegistrationId()
                UmengEvents.report(UmengEvents.Event.LoginSubmit)
                val loginData = ApiService.login(currentState.mobile, currentState.code, registrationId)
                val persistResult = AppConfig.setLoginData(loginData)

                // A failed save stops the flow before the success event is reported.
                if (!persistResult) {
                    _uiState.value = _uiState.value.withLoginError("登录数据异常，请重新登录")
                    return@launch
                }

                UmengEvents.report(UmengEvents.Event.LoginSuccess)
                JPushInitializer.markRegistrationIdUploadedForCurrentUser(registrationId)
                refreshPersonalInfoAfterLogin()

                // Personal info refresh failures are swallowed, so this AppConfig check is what
                // decides whether the login counts as complete.
                if (!AppConfig.isLogin) {
                    _uiState.value = _uiState.value.withLoginError("个人信息获取失败，请稍后重试")
                    return@launch
                }

                AnnouncementSessionStore.login(AppConfig.userId.orEmpty())
                val userId = AppConfig.userId.orEmpty()

                // 引导状态请求失败时不展示 AI 引导，不影响登录结果。
                val shouldShowAiFamilyGuide = try {
                    // Comparing with true treats a null shouldShow as false.
                    ApiService.getGuideStatus().shouldShow == true
                } catch (e: CancellationException) {
                    throw e
                } catch (_: Exception) {
                    false
                }

                // The decision is recorded before loginSuccess is set, so the coordinator
                // already holds it when the UI reacts to success.
                AiFamilyGuideEntryCoordinator.recordDecision(
                    userId,
                    shouldShowAiFamilyGuide
                )
                _uiState.value = _uiState.value.copy(
                    isLoggingIn = false,
                    loginSuccess = true,
                    openGuideAfterLogin = shouldShowAiFamilyGuide
                )
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                _uiState.value = _uiState.value.withLoginError(e)
            }
        }
    }

    /**
     * Swallows every failure except cancellation; the caller then relies on AppConfig.isLogin
     * instead of on an exception.
     */
    private suspend fun refreshPersonalInfoAfterLogin() {
        try {
            AppConfig.updatePersonalInfo(ApiService.getPersonalInfo())
        } catch (e: CancellationException) {
            throw e
        } catch (_: Exception) {
        }
    }

    fun loadAgreements() {
        val currentState = _uiState.value
        // Loading is skipped without consent, while a load is running, or once content is loaded.
        if (!currentState.privacyConsentGranted || currentState.isLoadingAgreements || agreementsLoaded) return
        viewModelScope.launch {
            _uiState.value = _uiState.value.copy(isLoadingAgreements = true, agreementError = null)
            try {
                val data = ApiService.getAgreements()
                agreementsLoaded = true
                _uiState.value = _uiState.value.copy(
                    isLoadingAgreements = false,
                    privacyContent = data.privacy?.content.orEmpty(),
                    userAgreementContent = data.agreement?.content.orEmpty(),
                    agreementError = null
                )
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                _uiState.value = _uiState.value.copy(
                    isLoadingAgreements = false,
                    agreementError = AuthErrorMapper.errorMessage(e, "协议内容加载失败")
                )
            }
        }
    }

    fun clearError() {
        _uiState.value = _uiState.value.copy(error = null)
    }

    /**
     * The countdown comes from a local counter rather than the state: after 60 ticks of one second
     * each, isCodeSent is cleared and the counter resets to 60, which lets sendSms run again. It
     * runs in viewModelScope, so it stops when the ViewModel is cleared.
     */
    private fun startCountdown() {
        viewModelScope.launch {
            var seconds = 60
            while (seconds > 0) {
                delay(1000)
                seconds--
                _uiState.value = _uiState.value.copy(countdown = seconds)
            }
            _uiState.value = _uiState.value.copy(
                isCodeSent = false,
                countdown = 60
            )
        }
    }
}
