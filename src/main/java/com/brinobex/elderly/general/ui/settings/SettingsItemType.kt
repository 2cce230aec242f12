/*
 * Identifies each kind of settings row; every SettingsItem carries one in its type field.
 */
package com.brinobex.elderly.general.ui.settings

internal enum class SettingsItemType {
    VideoTutorial,
    Team,
    Profile,
    ChannelCode,
    PersonalizedRecommendation,
    UserAgreement,
    PrivacyPolicy,
    VersionUpdate,
    Complaint,
    ContactCustomerService,
    CancelAccount
}
