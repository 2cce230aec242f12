/*
 * Groups fifteen non-null strings (section headings, item titles and one description) into one
 * immutable value that is passed and compared as a whole.
 */
package com.brinobex.elderly.general.ui.settings

/**
 * No field has a default, so every label must be supplied when the object is constructed.
 */
data class SettingsStrings(
    val usageSectionTitle: String,
    val videoTutorialTitle: String,
    val profileSectionTitle: String,
    val teamTitle: String,
    val profileTitle: String,
    val otherSectionTitle: String,
    val channelCodeTitle: String,
    val versionUpdateTitle: String,
    val personalizedRecommendationTitle: String,
    val personalizedRecommendationDescription: String,
    val userAgreementTitle: String,
    val privacyPolicyTitle: String,
    val cancelAccountTitle: String,
    val complaintTitle: String,
    val contactCustomerServiceTitle: String
)
