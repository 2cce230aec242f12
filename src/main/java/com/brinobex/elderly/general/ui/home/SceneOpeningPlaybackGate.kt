/*
 * Tracks the last consumed scene opening key so that the same opening does not play twice in a
 * row.
 */
package com.brinobex.elderly.general.ui.home

/** 记录最近一次已消费的场景开场白身份。 */
internal class SceneOpeningPlaybackGate {
    private var consumedKey: SceneOpeningKey? = null

    /**
     * Data class equality compares every field, so changing any one of them makes a new key.
     */
    fun isConsumed(key: SceneOpeningKey): Boolean = consumedKey == key

    /** 同一身份只允许连续消费一次；已消费时返回 false。 */
    fun consume(key: SceneOpeningKey): Boolean {
        if (isConsumed(key)) return false
        consumedKey = key
        return true
    }

    fun reset() {
        consumedKey = null
    }
}
