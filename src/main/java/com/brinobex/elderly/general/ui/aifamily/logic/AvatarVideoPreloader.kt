/*
 * Warms the disk cache with the start of a finished avatar video before its preview opens, so the
 * preview starts without waiting; a failed preload only costs the warm start.
 */
package com.brinobex.elderly.general.ui.aifamily.logic

import android.content.Context
import com.brinobex.elderly.general.player.DigitalVideoCache
import java.util.concurrent.CancellationException

object AvatarVideoPreloader {
    suspend fun preload(context: Context, url: String): Boolean = try {
        DigitalVideoCache.preload(context, url)
        true
    } catch (e: CancellationException) {
        throw e
    } catch (_: Exception) {
        false
    }
}
