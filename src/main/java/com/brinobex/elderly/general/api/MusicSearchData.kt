/*
 * A music search result; found defaults to false, all other fields null.
 */
package com.brinobex.elderly.general.api

data class MusicSearchData(
    val found: Boolean = false,
    val songmid: String? = null,
    val title: String? = null,
    val artist: String? = null,
    val album: String? = null,
)
