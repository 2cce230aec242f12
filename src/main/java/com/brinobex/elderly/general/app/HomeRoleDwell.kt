/*
 * Measures how long a home role stays on screen and reports it as a dwell event. Each instance
 * starts its clock on construction. checkpoint overwrites one pending record in MMKV with the
 * elapsed time so far. finish takes a last checkpoint, then reports and deletes that record.
 * recover reports any record still pending, tagged as recovered.
 */
package com.brinobex.elderly.general.app

import android.os.SystemClock

import cn.velravel.common.util.MMKVUtils

import org.json.JSONObject

class HomeRoleDwell(roleId: Int, source: Int?) {

    private val roleType = when (source) {
        1 -> "default"
        2 -> "project"
        3 -> "ad"
        4 -> "custom"
        else -> "unknown"
    }
    /**
     * Sources 1 to 3 report the numeric role id. Other sources report their type name instead, so
     * source 4 sends "custom".
     */
    private val reportedRoleId = if (source == 1 || source == 2 || source == 3) {
        roleId.toString()
    } else {
        roleType
    }
    /**
     * elapsedRealtime is monotonic, so wall-clock changes cannot distort the duration.
     */
    private val startedAt = SystemClock.elapsedRealtime()

    fun checkpoint() {
        val duration = SystemClock.elapsedRealtime() - startedAt
        if (duration <= 0) return
        // Every call replaces the previous record, so only the latest cumulative duration
        // survives. It is capped at Int.MAX_VALUE so optInt can read it back.
        MMKVUtils.put(
            PENDING_KEY,
            JSONObject()
                .put("role_id", reportedRoleId)
                .put("role_source", roleType)
                .put("duration_ms", duration.coerceAtMost(Int.MAX_VALUE.toLong()).toInt())
                .toString()
        )
    }

    fun finish() {
        checkpoint()
        reportPending("normal")
    }

    companion object {
        const val CHECKPOINT_INTERVAL_MS = 5_000L
        private const val PENDING_KEY = "umeng_home_role_dwell_pending"

        fun recover() {
            reportPending("recovered")
        }

        private fun reportPending(sample: String) {
            val raw = MMKVUtils.getString(PENDING_KEY)
            if (raw.isEmpty()) return
            val data = runCatching { JSONObject(raw) }.getOrNull()
            // The key is removed before validation, so an unparseable or zero-duration record is
            // discarded instead of being read again on every later report.
            MMKVUtils.removeKey(PENDING_KEY)
            val duration = data?.optInt("duration_ms") ?: return
            if (duration <= 0) return
            UmengEvents.reportValue(
                UmengEvents.Event.HomeRoleDwell,
                duration,
                mapOf(
                    "role_id" to data.optString("role_id"),
                    "role_source" to data.optString("role_source"),
                    "sample" to sample
                )
            )
        }
    }
}
