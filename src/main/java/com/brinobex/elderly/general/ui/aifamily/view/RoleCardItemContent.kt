/*
 * Renders one entry of an indexed lazy list as an AiFamilyRoleCard, passing onChatClick straight
 * through with no remembered wrapper, unlike UnfinishedCardItemContent. Its change-bit handling
 * matches that class, so the card can be skipped only when the incoming changed carries 128 and
 * the scope and index are reported unchanged.
 */
package com.brinobex.elderly.general.ui.aifamily.view

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.sourceInformation
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import com.brinobex.elderly.general.api.ElderV7FamilyRoleItem

class RoleCardItemContent(
    private val items: List<Any?>,
    private val onChatClick: (ElderV7FamilyRoleItem) -> Unit,
) : Function4<LazyItemScope, Int, Composer, Int, Unit> {
    override fun invoke(
        scope: LazyItemScope,
        i: Int,
        composer: Composer,
        changed: Int
    ) {
        sourceInformation(composer, "CN(it)214@10668L26:LazyDsl.kt#428nma")
        var it = changed
        if ((changed and 6) == 0) it = it or if (composer.changed(scope)) 4 else 2
        if ((changed and 0x30) == 0) it = it or if (composer.changed(i)) 32 else 16
        if (composer.shouldExecute((it and 0x93) != 146, it and 1)) {
            if (isTraceInProgress()) {
                traceEventStart(
                    2039820996,
                    it,
                    -1,
                    "androidx.compose.foundation.lazy.itemsIndexed.<anonymous> (LazyDsl.kt:214)"
                )
            }
            // items[i] must be an ElderV7FamilyRoleItem, or the cast throws ClassCastException.
            val item = items[i] as ElderV7FamilyRoleItem
            composer.startReplaceGroup(199831393)
            sourceInformation(composer, "CN(item)*358@13918L56:AiFamilyListScreen.kt#4kwors")
            AiFamilyRoleCard(item, onChatClick, composer, 0)
            composer.endReplaceGroup()
            if (isTraceInProgress()) {
                traceEventEnd()
            }
        } else {
            // Skipping leaves the card composed earlier for this entry in place.
            composer.skipToGroupEnd()
        }
    }
}
