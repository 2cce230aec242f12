/*
 * Holds the user, role and call name needed to build one share.
 */
package com.brinobex.elderly.general.ui.aifamily.logic

internal data class AiFamilyShareIdentity(
    val userId: String,
    val roleId: Long,
    val callName: String,
)
