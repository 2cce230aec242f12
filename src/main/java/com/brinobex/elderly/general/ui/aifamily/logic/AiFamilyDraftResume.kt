/*
 * Converts a server role item into a checked draft snapshot and writes that snapshot back into
 * AiFamilyCreationStore, so an unfinished role can be resumed from the list.
 */
package com.brinobex.elderly.general.ui.aifamily.logic

import com.brinobex.elderly.general.api.ElderV7FamilyRoleItem
import com.brinobex.elderly.general.app.AiFamilyCreationStore

internal fun ElderV7FamilyRoleItem.toAiFamilyDraftSnapshot(): AiFamilyDraftSnapshot? {
    // A null, zero or negative id gives no snapshot at all.
    val validRoleId = id?.takeIf { it > 0L } ?: return null
    val profile = profile
    // The top-level callName wins over the profile's callName, but the profile's age wins over the
    // top-level age, so a profile age of 130 gives null.
    return AiFamilyDraftSnapshot(
        roleId = validRoleId,
        relation = profile?.relation?.takeIf { it in 1..10 },
        relationText = profile?.relationText?.trim()?.takeIf { it.isNotBlank() },
        photoUrl = profile?.photoUrl?.trim()?.takeIf { it.isNotBlank() },
        callName = (callName ?: profile?.callName)?.trim()?.takeIf { it.isNotBlank() },
        callRole = profile?.callRole?.trim()?.takeIf { it.isNotBlank() },
        age = (profile?.age ?: age)?.takeIf { it in 1..120 },
        gender = profile?.gender?.takeIf { it in 1..2 },
        voiceId = profile?.voiceId?.takeIf { it > 0L },
        avatarReady = canChat == true && generateState == "succeeded",
    )
}

internal fun AiFamilyDraftSnapshot.restoreToCreationStore() {
    // Clearing first keeps fields from an earlier draft out of this one.
    AiFamilyCreationStore.clear()
    AiFamilyCreationStore.saveRoleId(roleId)
    relation?.let(AiFamilyCreationStore::saveRelation)
    // Null relationText, callRole, age, gender and voiceId are still saved, unlike relation,
    // photoUrl and callName.
    AiFamilyCreationStore.saveRelationText(relationText)
    photoUrl?.let(AiFamilyCreationStore::saveSubmittedPhotoUrl)
    callName?.let(AiFamilyCreationStore::saveCallName)
    AiFamilyCreationStore.saveCallRole(callRole)
    AiFamilyCreationStore.saveAge(age)
    AiFamilyCreationStore.saveGender(gender)
    AiFamilyCreationStore.saveVoiceId(voiceId)
    AiFamilyCreationStore.saveAvatarReady(avatarReady)
    AiFamilyCreationStore.saveStartedFromList(true)
}
