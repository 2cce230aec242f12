/*
 * Compares two URL sets to find stale entries, newly missing ones, and whether both sets are
 * exactly equal.
 */
package com.brinobex.elderly.general.app

object DigitalVideoManifest {
    fun staleUrls(previous: Set<String>, current: Set<String>): Set<String> {
        return previous - current
    }

    fun missingUrls(previous: Set<String>, current: Set<String>): Set<String> {
        return current - previous
    }

    fun isSame(previous: Set<String>, current: Set<String>): Boolean {
        return previous == current
    }
}
