/*
 * Supplies a suspend block, run with a coroutine scope as its receiver, that returns the snapshot
 * from PushDebugIds.readLocal using the context captured at construction.
 */
package com.brinobex.elderly.general.ui.debug

import android.content.Context

import com.brinobex.elderly.general.push.PushDebugIds
import com.brinobex.elderly.general.push.PushIdsSnapshot

import kotlinx.coroutines.CoroutineScope

internal class DebugPushIdsReader(
    private val context: Context,
) : suspend (CoroutineScope) -> PushIdsSnapshot {
    override suspend fun invoke(scope: CoroutineScope): PushIdsSnapshot {
        return PushDebugIds.readLocal(context)
    }
}
