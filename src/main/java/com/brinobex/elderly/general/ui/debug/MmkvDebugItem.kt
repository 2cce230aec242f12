/*
 * One MMKV entry as the debug MMKV page shows it: the key and its value already read as text.
 */
package com.brinobex.elderly.general.ui.debug

/** MMKV 缓存中的一项。 */
data class MmkvDebugItem(
    val key: String,
    val value: String,
)
