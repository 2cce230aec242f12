/*
 * Keeps content strings in memory under random UUID keys, so a route can carry a short id instead
 * of the content.
 */
package com.brinobex.elderly.general.nav

import java.util.UUID
import java.util.concurrent.ConcurrentHashMap

internal object WebViewContentStore {
	private val contents = ConcurrentHashMap<String, String>()

	fun put(content: String): String {
		val id = UUID.randomUUID().toString()
		contents[id] = content
		return id
	}

	/**
	 * A null or unknown id returns an empty string.
	 */
	fun get(id: String?): String {
		return id?.let(contents::get).orEmpty()
	}
}
