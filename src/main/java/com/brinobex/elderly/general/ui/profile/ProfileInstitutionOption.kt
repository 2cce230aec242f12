/*
 * Institution choice, matched to drafts by numeric id or exact name.
 */
package com.brinobex.elderly.general.ui.profile

data class ProfileInstitutionOption(
    val id: Long,
    val name: String
)
