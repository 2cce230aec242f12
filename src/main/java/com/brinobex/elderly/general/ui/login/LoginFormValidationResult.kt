/*
 * Holds per-field login error texts, where null means the field passed.
 */
package com.brinobex.elderly.general.ui.login

data class LoginFormValidationResult(
    val mobileError: String?,
    val codeError: String?
) {
    val isValid: Boolean
        get() = mobileError == null && codeError == null
}
