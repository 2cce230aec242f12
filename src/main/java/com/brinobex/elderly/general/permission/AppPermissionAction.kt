/*
 * Lists the outcomes a permission check can resolve to before a feature proceeds.
 */
package com.brinobex.elderly.general.permission

enum class AppPermissionAction {
    Granted,
    RequestPermission,
    ShowSettingsGuide
}
