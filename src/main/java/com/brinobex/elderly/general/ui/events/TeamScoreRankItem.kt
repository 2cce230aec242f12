/*
 * One row of the team score ranking; teamId is optional and isMine defaults to false.
 */
package com.brinobex.elderly.general.ui.events

data class TeamScoreRankItem(
    val rank: Int,
    val teamId: Int? = null,
    val teamName: String,
    val communityName: String,
    val score: Int,
    val isMine: Boolean = false
)
