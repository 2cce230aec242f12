/*
 * Turns a login failure into an updated LoginUiState. A Throwable is mapped through
 * AuthErrorMapper to a message, plus field errors for code 422, while a plain message is mapped to
 * fields directly; both paths end in one shared copy.
 */
@file:JvmName("LoginViewModelKt")

package com.brinobex.elderly.general.ui.login

import com.brinobex.elderly.general.api.ApiResponseException
import com.brinobex.elderly.general.api.AuthErrorMapper

internal fun LoginUiState.withLoginError(error: Throwable): LoginUiState {
    val message = AuthErrorMapper.errorMessage(error, "登录失败")
    // Server-side validation errors (422) are mapped onto the individual form fields
    val fields = if (AuthErrorMapper.errorCode(error) == "422") {
        mapLoginErrorToFields(
            message = error.message.orEmpty(),
            fieldErrors = (error as? ApiResponseException)?.fieldErrors.orEmpty(),
            isValidationError = true
        )
    } else {
        // Other error codes clear both field errors.
        LoginFormValidationResult(null, null)
    }
    return withLoginFailure(message = message, fields = fields)
}

internal fun LoginUiState.withLoginError(message: String): LoginUiState {
    return withLoginFailure(
        message = message,
        fields = mapLoginErrorToFields(message = message)
    )
}

private fun LoginUiState.withLoginFailure(
    message: String,
    fields: LoginFormValidationResult
): LoginUiState {
    // isLoggingIn is always reset; the general message is kept only when fields.isValid, otherwise
    // error becomes null.
    return copy(
        isLoggingIn = false,
        mobileError = fields.mobileError,
        codeError = fields.codeError,
        error = if (fields.isValid) message else null
    )
}
