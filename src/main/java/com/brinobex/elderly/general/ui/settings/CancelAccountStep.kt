/*
 * Names the account cancellation steps, Notice and Confirm, as enum constants.
 */
package com.brinobex.elderly.general.ui.settings

/**
 * 注销账号当前所处的步骤。
 */
internal enum class CancelAccountStep {
    Notice,
    Confirm
}
