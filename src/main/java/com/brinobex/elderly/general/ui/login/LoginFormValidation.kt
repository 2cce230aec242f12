/*
 * Sanitizes and checks login input locally and maps server login errors onto fields. Sanitizers
 * keep digits and cap length, while validateLoginForm and mapLoginErrorToFields both return
 * LoginFormValidationResult, the latter choosing messages by error keys and keywords.
 */
package com.brinobex.elderly.general.ui.login

const val SMS_CODE_LENGTH = 4
const val INVALID_MOBILE_MESSAGE = "请输入正确的手机号"

/**
 * Non-digits are dropped before the cut, so spaces or dashes never count toward the 11.
 */
fun sanitizeMobileInput(input: String): String = input.filter { it.isDigit() }.take(11)

/**
 * Eleven digits starting with 1, with a second digit from 3 to 9.
 */
fun isValidMainlandMobile(mobile: String): Boolean =
    mobile.matches(Regex("^1[3-9]\\d{9}$"))

fun sanitizeCodeInput(input: String): String = input.filter { it.isDigit() }.take(SMS_CODE_LENGTH)

fun validateLoginForm(mobile: String, code: String): LoginFormValidationResult =
    LoginFormValidationResult(
        mobileError = if (isValidMainlandMobile(mobile)) null else INVALID_MOBILE_MESSAGE,
        codeError = if (code.length == SMS_CODE_LENGTH) null else "请您输入${SMS_CODE_LENGTH}位验证码"
    )

fun mapLoginErrorToFields(
    message: String,
    fieldErrors: Map<String, String> = emptyMap(),
    isValidationError: Boolean = false
): LoginFormValidationResult {
    val mobileError = when {
        fieldErrors.containsKey("phone") ||
            message.contains("手机") ||
            message.contains("phone", ignoreCase = true) -> INVALID_MOBILE_MESSAGE

        else -> null
    }

    val codeMessage = fieldErrors["code"] ?: message
    // Code errors come from a code key or keyword, or from a validation error not blamed on the
    // mobile.
    val codeError = when {
        fieldErrors.containsKey("code") ||
            message.contains("验证码") ||
            (isValidationError && mobileError == null) -> when {
            // Checked first, so a message naming both cases, like "invalid or expired", gets the
            // combined text.
            codeMessage.contains("或") || codeMessage.contains(" or ", ignoreCase = true) ->
                "验证码错误或已过期，请重新获取"

            codeMessage.contains("过期") || codeMessage.contains("失效") ||
                codeMessage.contains("expired", ignoreCase = true) ->
                "验证码已失效，请重新获取"

            codeMessage.contains("错误") || codeMessage.contains("不正确") ||
                codeMessage.contains("invalid", ignoreCase = true) ||
                codeMessage.contains("incorrect", ignoreCase = true) ->
                "验证码错误，请重新输入"

            else -> "验证码错误或已过期，请重新获取"
        }

        else -> null
    }

    return LoginFormValidationResult(
        mobileError = mobileError,
        codeError = codeError
    )
}
