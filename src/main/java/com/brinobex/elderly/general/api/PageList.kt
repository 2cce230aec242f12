/*
 * One page of results with its page number, size, total count and items.
 */
package com.brinobex.elderly.general.api

data class PageList<T>(
    val page: Int = 1,
    val size: Int = 0,
    val total: Long = 0,
    val list: List<T>? = null,
)
