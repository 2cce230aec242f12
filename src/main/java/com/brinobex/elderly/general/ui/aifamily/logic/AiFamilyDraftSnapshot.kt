/*
 * Holds the sanitized fields of a draft role; when built from a role item, roleId is positive and
 * bad values are null.
 */
package com.brinobex.elderly.general.ui.aifamily.logic

internal data class AiFamilyDraftSnapshot(
    val roleId: Long,
    val relation: Int?,
    val relationText: String?,
    val photoUrl: String?,
    val callName: String?,
    val callRole: String?,
    val age: Int?,
    val gender: Int?,
    val voiceId: Long?,
    val avatarReady: Boolean,
)
