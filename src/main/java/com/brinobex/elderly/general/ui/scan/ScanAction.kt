/*
 * Scan outcomes: team join by numeric id, or match sign-in with raw text.
 */
package com.brinobex.elderly.general.ui.scan

sealed interface ScanAction {

    data class TeamJoin(
        val tid: Int
    ) : ScanAction

    data class MatchSignIn(
        val payload: String
    ) : ScanAction
}
