/*
 * Snapshot of the list screen: the roles, a loading flag, a first-load marker, and a one-shot
 * message.
 */
package com.brinobex.elderly.general.ui.aifamily.logic

import com.brinobex.elderly.general.api.ElderV7FamilyRolesResponse

data class AiFamilyListState(
    val data: ElderV7FamilyRolesResponse? = null,
    val isLoading: Boolean = false,
    val hasLoadedOnce: Boolean = false,
    val message: String? = null,
)
